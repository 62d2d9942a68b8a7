/*
 * Gathers the user's whitelisting inputs (jar paths, per-contract entries and exclusions), each
 * defaulting to an empty list, and builds the runtime whitelist config from them.
 */
package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.runtime.InstantiatedRuntimeWhitelistContractsConfig
import com.r3.enm.nsconfig.runtime.RuntimeWhitelistContractsConfig

import java.nio.file.Path

data class UserWhitelistContractsConfig(
        val cordappsJars: List<Path> = listOf(),
        val contracts: List<UserWhitelistContractConfig> = listOf(),
        val exclude: List<String> = listOf()
) : RuntimeConfigInstantiable<RuntimeWhitelistContractsConfig>() {

    /**
     * Each contract entry is instantiated with the same context, and the list order is kept; jar
     * paths and exclusions are passed unchanged, so omitted inputs become empty lists.
     */
    override fun instantiate(context: ConfigContext): RuntimeWhitelistContractsConfig = InstantiatedRuntimeWhitelistContractsConfig(
            this,
            cordappsJars,
            contracts.map { it.instantiate(context) },
            exclude)
}
