/*
 * Builds an issuance service runtime config and keeps the UserIssuanceServiceConfig it was built
 * from as userConfig; the primary constructor passes the remaining arguments to
 * RuntimeIssuanceServiceConfig in order.
 */
package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.user.UserIssuanceServiceConfig

class InstantiatedRuntimeIssuanceServiceConfig(
    override val userConfig: UserIssuanceServiceConfig,
    alias: AbstractPrimWrapper<String>,
    enmListener: RuntimeSocketConfig,
    updateInterval: AbstractPrimWrapper<Long>,
    versionInfoValidation: RuntimeVersionInfoValidationConfig,
    plugin: RuntimeCsrWorkflowConfig,
    allowKeyRotation: AbstractPrimWrapper<Boolean>
) : RuntimeIssuanceServiceConfig(alias, enmListener, updateInterval, versionInfoValidation, plugin, allowKeyRotation) {
    /**
     * Takes plain values in a different order, wraps alias, updateInterval and allowKeyRotation
     * with PrimWrapper.setTo, and reorders the arguments for the primary constructor, e.g.
     * updateInterval 10000 becomes PrimWrapper.setTo(10000L).
     */
    constructor(userConfig: UserIssuanceServiceConfig, updateInterval: Long, versionInfoValidation: RuntimeVersionInfoValidationConfig, plugin: RuntimeCsrWorkflowConfig, alias: String, enmListener: RuntimeSocketConfig, allowKeyRotation: Boolean) : this(userConfig, PrimWrapper.setTo(alias), enmListener, PrimWrapper.setTo(updateInterval), versionInfoValidation, plugin, PrimWrapper.setTo(allowKeyRotation))
}
