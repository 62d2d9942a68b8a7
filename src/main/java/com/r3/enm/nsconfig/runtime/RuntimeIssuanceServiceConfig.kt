/*
 * Specialises the workflow settings for issuance, adding the update interval, version info
 * validation, plugin and key rotation settings.
 */
package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.user.ConfigFileServiceType

/**
 * The type passed up is always wrapped as ISSUANCE, so subclasses cannot choose a different one.
 */
abstract class RuntimeIssuanceServiceConfig constructor(
        alias: AbstractPrimWrapper<String>,
        enmListener: RuntimeSocketConfig,
        val updateInterval: AbstractPrimWrapper<Long>,
        val versionInfoValidation: RuntimeVersionInfoValidationConfig,
        val plugin: RuntimeWorkflowConfig,
        val allowKeyRotation: AbstractPrimWrapper<Boolean>
):RuntimeIMServiceConfig(
        alias = alias,
        enmListener = enmListener,
        type = PrimWrapper.setTo(ConfigFileServiceType.ISSUANCE)
){}
