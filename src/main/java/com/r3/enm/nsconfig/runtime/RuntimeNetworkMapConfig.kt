/*
 * Holds runtime settings for a network map service: address, database and shell go to
 * RuntimeServiceConfig, and the rest are kept as fields, including remote settings for the
 * identity manager and revocation services.
 */
package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.runtime.enmdb.RuntimeENMDBConfig
import net.corda.core.utilities.NetworkHostAndPort

/**
 * authObjectId and fallbackVerificationCertificateChainHash always take a wrapper, but it may hold
 * null, unlike nullable fields such as localSigner, which can be absent altogether.
 */
abstract class RuntimeNetworkMapConfig constructor(
        address: AbstractPrimWrapper<NetworkHostAndPort>,
        database: RuntimeENMDBConfig,
        shell: RuntimeShellConfig?,
        val pollingInterval: AbstractPrimWrapper<Long>,
        val versionInfoValidation: RuntimeVersionInfoValidationConfig,
        val localSigner: RuntimeLocalSignerConfig?,
        val enmListener: RuntimeSocketConfig,
        val adminListener: RuntimeSocketConfig?,
        val checkRevocation: AbstractPrimWrapper<Boolean>,
        val identityManager: RuntimeRemoteENMServiceConfig,
        val revocation: RuntimeRemoteENMServiceConfig,
        val crlIssuer: AbstractPrimWrapper<String>,
        val authServiceConfig: RuntimeRemoteAuthServiceConfig?,
        val authObjectId: AbstractPrimWrapper<String?>,
        val fallbackVerificationCertificateChainHash: AbstractPrimWrapper<String?>
):RuntimeServiceConfig(address, database, shell){}
