/*
 * Pairs the user version-info validation config with its resolved newPKIOnly flag and minimum
 * platform version.
 */
package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.user.UserVersionInfoValidationConfig

/**
 * Both values stay wrapped so callers can tell defaults from user-set values.
 */
class InstantiatedRuntimeVersionInfoValidationConfig(
        override val userConfig: UserVersionInfoValidationConfig,
        newPKIOnly: AbstractPrimWrapper<Boolean>,
        minimumPlatformVersion: AbstractPrimWrapper<Int>
) : RuntimeVersionInfoValidationConfig(
        newPKIOnly = newPKIOnly,
        minimumPlatformVersion = minimumPlatformVersion
)
