/*
 * Builds an IM runtime config and keeps the UserIMConfig it was built from, reachable as
 * userConfig.
 */
package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.runtime.enmdb.RuntimeENMDBConfig
import com.r3.enm.nsconfig.user.UserIMConfig
import net.corda.core.utilities.NetworkHostAndPort

/**
 * Every argument after userConfig goes unchanged and in the same order to RuntimeIMConfig; only
 * localSigner, shell, adminListener and authServiceConfig may be null.
 */
class InstantiatedRuntimeIMConfig(
        override val userConfig: UserIMConfig,
        address: PrimWrapper<NetworkHostAndPort>,
        database: RuntimeENMDBConfig,
        workflows: Map<String, RuntimeIMServiceConfig>,
        localSigner: RuntimeLocalSignerConfig?,
        shell: RuntimeShellConfig?,
        adminListener: RuntimeSocketConfig?,
        authServiceConfig: RuntimeRemoteAuthServiceConfig?,
        crlIssuer: PrimWrapper<String>
) : RuntimeIMConfig(address, database, workflows, localSigner, shell, adminListener, authServiceConfig, crlIssuer)
