package com.r3.enm.nsconfig.runtime

import java.nio.file.Path

/**
 * A runtime config about contract whitelisting
 */
abstract class RuntimeWhitelistContractsConfig(
        val cordappsJars: List<Path>,
        val contracts: List<RuntimeWhitelistContractConfig>,
        val exclude: List<String>
): RuntimeConfig()
