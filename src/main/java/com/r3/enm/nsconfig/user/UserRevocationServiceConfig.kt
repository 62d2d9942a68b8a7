package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.ValidationRule
import com.r3.enm.nsconfig.runtime.InstantiatedRuntimeRevocationServiceConfig
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeCrrWorkflowConfig
import com.r3.enm.nsconfig.runtime.RuntimeRevocationServiceConfig
import com.r3.enm.nsconfig.runtime.SorD

/**
 * Revocation service configuration.
 *
 * @property plugin CRR workflow configuration. See [UserCrrWorkflowConfig] for additional details.
 *
 * @property crlCacheTimeout A time interval in milliseconds between cache flushes. It should be equal to or more than 1000ms.
 *
 * @property crlFiles A list of files with CRLs. This parameter is mandatory. Each entry is resolved against the configuration context.
 *
 * @property alias Service alias; falls back to the default revocation service alias when omitted.
 *
 * @property enmListener Listener configuration; falls back to [Defaults.enmListener] when omitted.
 */
data class UserRevocationServiceConfig(
    override val plugin: UserCrrWorkflowConfig,
    val crlCacheTimeout: Long,
    val crlFiles: List<String>,
    override val alias: String? = null,
    override val enmListener: UserSocketConfig?
) : UserIMServiceConfig<RuntimeRevocationServiceConfig>(
        alias,
        plugin,
        ConfigFileServiceType.REVOCATION,
        enmListener,
        ValidationRule(
            "crlCacheTimeout",
            "$crlCacheTimeout must be at least 1000",
            { crlCacheTimeout >= 1000 }
        )
    ) {

    // The time limit is not checked here. The base class gets a ValidationRule that needs
    // crlCacheTimeout of at least 1000 ms.
    override fun instantiate(config: ConfigContext): RuntimeRevocationServiceConfig {
        val alias: PrimWrapper<String> = SorD(alias, Defaults.alias)
        // If the plugin's runtime config is not a RuntimeCrrWorkflowConfig, this cast throws
        // ClassCastException.
        val runtimePlugin = plugin.toRuntimeConfig(config) as RuntimeCrrWorkflowConfig
        val cacheTimeout = PrimWrapper.setTo(crlCacheTimeout)
        // Each CRL path is resolved against the context and then normalized, in the same order. An
        // empty list gives no files.
        val files = crlFiles.map { config.resolve(it).normalize() }.map { PrimWrapper.setTo(it) }

        // With no listener given, the default listener (port 5052, enabled) is used.
        return InstantiatedRuntimeRevocationServiceConfig(
            this,
            alias,
            enmListener?.toRuntimeConfig(config)
                ?: enmListener().also { it.validate(context = config) }.toDefaultRuntimeConfig(config),
            runtimePlugin,
            cacheTimeout,
            files
        )
    }

    companion object Defaults {
        /**
         * This is a function, so every call builds a new UserSocketConfig.
         */
        fun enmListener() = UserSocketConfig(
            port = 5052,
            reconnect = true,
        )

        val alias = ConfigFileServiceType.REVOCATION.defaultAlias
    }
}
