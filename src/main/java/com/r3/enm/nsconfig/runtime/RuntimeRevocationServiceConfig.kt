package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.user.ConfigFileServiceType
import java.nio.file.Path

/**
 * The revocation workflow of the Identity Manager: its plugin, how long the CRLs are cached, and
 * CRL files served beside its own.
 */
abstract class RuntimeRevocationServiceConfig(
        alias: AbstractPrimWrapper<String>,
        enmListener: RuntimeSocketConfig,
        val plugin: RuntimeCrrWorkflowConfig,
        val crlCacheTimeout: AbstractPrimWrapper<Long>,
        val crlFiles: List<AbstractPrimWrapper<Path>>
) : RuntimeIMServiceConfig(
        alias = alias,
        enmListener = enmListener,
        type = PrimWrapper.setTo(ConfigFileServiceType.REVOCATION)
)
