/*
 * Builds a remote ENM service runtime config for tests from ready wrapped values and passes each
 * argument unchanged to the parent; subZoneId defaults to a wrapper set to null.
 */
package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.TestRuntimeConfigUserConfigAccessException
import com.r3.enm.nsconfig.user.UserRemoteENMServiceConfig

/*
 * A test runtime config of remote ENM service
 */
open class TestRuntimeRemoteENMServiceConfig(
        host: AbstractPrimWrapper<String>,
        port: AbstractPrimWrapper<Int>,
        verbose: AbstractPrimWrapper<Boolean>,
        reconnect: AbstractPrimWrapper<Boolean>,
        ssl: RuntimeSSLConfig?,
        timeout: AbstractPrimWrapper<Long?>,
        subZoneId: AbstractPrimWrapper<Long?> = PrimWrapper.setTo(null)
): RuntimeRemoteENMServiceConfig(
        host,
        port,
        verbose,
        reconnect,
        ssl,
        timeout,
        subZoneId
){
    /**
     * Starts false and is mutable, so a test can mark the config as explicitly set.
     */
    override var isExplicitlySet: Boolean = false
    /**
     * No user config backs this object, so every read throws.
     */
    override val userConfig: UserRemoteENMServiceConfig get() = throw TestRuntimeConfigUserConfigAccessException()
}
