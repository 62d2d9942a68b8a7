/*
 * Binds resolved whitelist-contracts settings, CorDapp jar paths, contract entries and exclusions,
 * to the user config.
 */
package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.user.UserWhitelistContractsConfig

import java.nio.file.Path

/**
 * All three lists are plain and unwrapped; an empty list is forwarded as is.
 */
class InstantiatedRuntimeWhitelistContractsConfig(
        override val userConfig: UserWhitelistContractsConfig,
        cordappsJars: List<Path>,
        contracts: List<RuntimeWhitelistContractConfig>,
        exclude: List<String>
) : RuntimeWhitelistContractsConfig(
        cordappsJars = cordappsJars,
        contracts = contracts,
        exclude = exclude
)
