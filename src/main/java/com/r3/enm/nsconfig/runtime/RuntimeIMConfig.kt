/*
 * Holds runtime settings for a service running several workflows: address, database and shell pass
 * to RuntimeServiceConfig, while workflow, signer, admin, auth and CRL issuer settings are kept
 * here.
 */
package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.runtime.enmdb.RuntimeENMDBConfig
import net.corda.core.utilities.NetworkHostAndPort

abstract class RuntimeIMConfig constructor(
        address: AbstractPrimWrapper<NetworkHostAndPort>,
        database: RuntimeENMDBConfig,
        val workflows: Map<String, RuntimeIMServiceConfig>,
        val localSigner: RuntimeLocalSignerConfig?,
        shell: RuntimeShellConfig?,
        val adminListener: RuntimeSocketConfig?,
        val authServiceConfig: RuntimeRemoteAuthServiceConfig?,
        val crlIssuer: AbstractPrimWrapper<String>
):RuntimeServiceConfig(address, database, shell){}
