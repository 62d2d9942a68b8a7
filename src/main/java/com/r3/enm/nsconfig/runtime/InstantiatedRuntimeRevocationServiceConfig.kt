/*
 * Pairs the user revocation-service config with its resolved runtime values; every value except
 * userConfig is forwarded by name, unchanged, to the RuntimeRevocationServiceConfig constructor.
 */
package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.user.UserRevocationServiceConfig

import java.nio.file.Path

/**
 * crlFiles holds one wrapper per path, so each file keeps its own explicitly-set flag.
 */
class InstantiatedRuntimeRevocationServiceConfig(
        override val userConfig: UserRevocationServiceConfig,
        alias: AbstractPrimWrapper<String>,
        enmListener: RuntimeSocketConfig,
        plugin: RuntimeCrrWorkflowConfig,
        crlCacheTimeout: AbstractPrimWrapper<Long>,
        crlFiles: List<AbstractPrimWrapper<Path>>
) : RuntimeRevocationServiceConfig(
        alias = alias,
        enmListener = enmListener,
        plugin = plugin,
        crlCacheTimeout = crlCacheTimeout,
        crlFiles = crlFiles
)
