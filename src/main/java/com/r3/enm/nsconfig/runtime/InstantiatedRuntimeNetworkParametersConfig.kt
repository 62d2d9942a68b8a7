/*
 * Builds network parameters runtime config and keeps the UserNetworkParametersConfig it was built
 * from as userConfig.
 */
package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.user.UserNetworkParametersConfig

/**
 * Arguments go in the same order to RuntimeNetworkParametersConfig. notaries and packageOwnership
 * are lists, and only parametersUpdate may be null.
 */
open class InstantiatedRuntimeNetworkParametersConfig(
        override val userConfig: UserNetworkParametersConfig,
        minimumPlatformVersion: AbstractPrimWrapper<Int>,
        notaries: List<RuntimeNotaryConfig>,
        maxMessageSize: AbstractPrimWrapper<Int>,
        maxTransactionSize: AbstractPrimWrapper<Int>,
        eventHorizonDays: AbstractPrimWrapper<Int>,
        whitelistContracts: RuntimeWhitelistContractsConfig,
        packageOwnership: List<RuntimePackageOwnershipConfig>,
        parametersUpdate: RuntimeNetworkParametersUpdateConfig?,
        epoch: AbstractPrimWrapper<Int>
) : RuntimeNetworkParametersConfig(minimumPlatformVersion, notaries, maxMessageSize, maxTransactionSize, eventHorizonDays, whitelistContracts, packageOwnership, parametersUpdate, epoch)
