/*
 * Gives tests a version info validation config whose omitted arguments fall back to default
 * wrappers: false for newPKIOnly and -1 for minimumPlatformVersion.
 */
package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.TestRuntimeConfigUserConfigAccessException

/*
 * Test runtime config for version info validation
 */
class TestRuntimeVersionInfoValidationConfig(
        newPKIOnly: AbstractPrimWrapper<Boolean> = DefaultValuePrimWrapper(false),
        minimumPlatformVersion: AbstractPrimWrapper<Int> = DefaultValuePrimWrapper(-1)
): RuntimeVersionInfoValidationConfig(
        newPKIOnly,
        minimumPlatformVersion
) {
    /**
     * Reading userConfig always throws, because no user config backs this test object.
     */
    override val userConfig: RuntimeConfigInstantiable<*> get() = throw TestRuntimeConfigUserConfigAccessException()
}
