/*
 * Holds the user-supplied settings for an issuance service and turns them into a runtime
 * configuration. The constructor hands alias, plugin, service type and listener to the parent,
 * together with a rule on updateInterval. The Defaults companion supplies fallbacks, and
 * instantiate fills each optional field from either the given value or a default.
 */
package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.ValidationRule
import com.r3.enm.nsconfig.runtime.InstantiatedRuntimeIssuanceServiceConfig
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeIssuanceServiceConfig
import com.r3.enm.nsconfig.runtime.SorD

/**
 * An updateInterval of 999 breaks the rule passed to the parent, while 1000 passes; alias and
 * allowKeyRotation may be left null.
 */
data class UserIssuanceServiceConfig(
        val updateInterval: Long,
        val versionInfoValidation: UserVersionInfoValidationConfig?,
        override val plugin: UserCsrWorkflowConfig,
        override val alias: String? = null,
        override val enmListener: UserSocketConfig?,
        val allowKeyRotation: Boolean? = null
) : UserIMServiceConfig<RuntimeIssuanceServiceConfig>(
        alias,
        plugin,
        ConfigFileServiceType.ISSUANCE,
        enmListener,
        ValidationRule("updateInterval", "$updateInterval must be at least 1000") {updateInterval >= 1000}
) {
    companion object Defaults {
        /**
         * Every call builds a new default object and validates it against the given context, so
         * comparisons with it rely on data-class equality.
         */
        fun versionInfoValidation(context: ConfigContext) = UserVersionInfoValidationConfig().also {it.validate(context = context)}
        fun enmListener(context: ConfigContext) = UserSocketConfig(5051, reconnect = true).also {it.validate(context = context)}
        val alias = ConfigFileServiceType.ISSUANCE.defaultAlias
    }
    // A null versionInfoValidation or enmListener is replaced by its validated default, turned
    // into a default runtime config. A given versionInfoValidation is also told whether it equals
    // the default, and a null allowKeyRotation resolves to false.
    override fun instantiate(context: ConfigContext): RuntimeIssuanceServiceConfig =
            InstantiatedRuntimeIssuanceServiceConfig(
                    this,
                    updateInterval = PrimWrapper.setTo(updateInterval),
                    versionInfoValidation = versionInfoValidation?.toRuntimeConfig(context, versionInfoValidation == Defaults.versionInfoValidation(context)) ?: Defaults.versionInfoValidation(context).toDefaultRuntimeConfig(context),
                    plugin = plugin.toRuntimeConfig(context),
                    alias = SorD(alias, Defaults.alias),
                    enmListener = enmListener?.toRuntimeConfig(context) ?: Defaults.enmListener(context).toDefaultRuntimeConfig(context),
                    allowKeyRotation = SorD(allowKeyRotation, false)
            )
}
