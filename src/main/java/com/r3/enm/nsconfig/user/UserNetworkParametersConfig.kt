/*
 * Binds the network parameters file and turns it into its runtime form. instantiate converts each
 * nested user config with toRuntimeConfig against the same ConfigContext, marks the required
 * numbers as set, and lets SorD fill eventHorizonDays and epoch from Defaults when they are
 * absent.
 */
package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.runtime.InstantiatedRuntimeNetworkParametersConfig
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeNetworkParametersConfig
import com.r3.enm.nsconfig.runtime.SorD

/**
 * The network parameters file: the rules every node of the network follows, its notaries, and
 * optionally the update that brings them in.
 */
data class UserNetworkParametersConfig(
        val minimumPlatformVersion: Int,
        val notaries: List<UserNotaryConfig>,
        val maxMessageSize: Int,
        val maxTransactionSize: Int,
        val eventHorizonDays: Int? = null,
        val whitelistContracts: UserWhitelistContractsConfig? = null,
        val packageOwnership: List<UserPackageOwnershipConfig>? = null,
        val parametersUpdate: UserNetworkParametersUpdateConfig? = null,
        val epoch: Int? = null
) : RuntimeConfigInstantiable<RuntimeNetworkParametersConfig>() {
    /**
     * A missing packageOwnership list becomes an empty list and a missing parametersUpdate stays
     * null; a missing whitelist is replaced by the one from Defaults, which is validated first and
     * then converted with toDefaultRuntimeConfig.
     */
    override fun instantiate(context: ConfigContext): RuntimeNetworkParametersConfig =
            InstantiatedRuntimeNetworkParametersConfig(
                    this,
                    PrimWrapper.setTo(minimumPlatformVersion),
                    notaries.map { it.toRuntimeConfig(context) },
                    PrimWrapper.setTo(maxMessageSize),
                    PrimWrapper.setTo(maxTransactionSize),
                    SorD(eventHorizonDays, Defaults.eventHorizonDays),
                    whitelistContracts?.toRuntimeConfig(context) ?: Defaults.whitelistContracts(context).toDefaultRuntimeConfig(context),
                    packageOwnership.orEmpty().map { it.toRuntimeConfig(context) },
                    parametersUpdate?.toRuntimeConfig(context),
                    SorD(epoch, Defaults.epoch)
            )

    companion object Defaults {
        // For example, with no eventHorizonDays key the runtime value is 30, wrapped as a default.
        const val eventHorizonDays = 30
        const val epoch = 1
        // Builds a whitelist config from its own defaults and validates it against the context
        // before returning it.
        fun whitelistContracts(context: ConfigContext) = UserWhitelistContractsConfig().also { it.validate(context = context) }
    }
}
