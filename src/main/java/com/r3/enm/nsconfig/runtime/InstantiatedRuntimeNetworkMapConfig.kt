/*
 * Builds a network map runtime config and keeps the UserNetworkMapConfig it was built from as
 * userConfig. The class is open, so subclasses can extend it.
 */
package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.runtime.enmdb.RuntimeENMDBConfig
import com.r3.enm.nsconfig.user.UserNetworkMapConfig
import net.corda.core.utilities.NetworkHostAndPort

/**
 * pollingInterval comes second here but fourth in the RuntimeNetworkMapConfig call, after database
 * and shell, so keep both orders in step when adding parameters. shell, localSigner, adminListener
 * and authServiceConfig may be null, and authObjectId and fallbackVerificationCertificateChainHash
 * wrap values that may be null.
 */
open class InstantiatedRuntimeNetworkMapConfig(
    override val userConfig: UserNetworkMapConfig,
    address: AbstractPrimWrapper<NetworkHostAndPort>,
    pollingInterval: AbstractPrimWrapper<Long>,
    database: RuntimeENMDBConfig,
    shell: RuntimeShellConfig?,
    versionInfoValidation: RuntimeVersionInfoValidationConfig,
    localSigner: RuntimeLocalSignerConfig?,
    enmListener: RuntimeSocketConfig,
    adminListener: RuntimeSocketConfig?,
    checkRevocation: AbstractPrimWrapper<Boolean>,
    identityManager: RuntimeRemoteENMServiceConfig,
    revocation: RuntimeRemoteENMServiceConfig,
    crlIssuer: AbstractPrimWrapper<String>,
    authServiceConfig: RuntimeRemoteAuthServiceConfig?,
    authObjectId: AbstractPrimWrapper<String?>,
    fallbackVerificationCertificateChainHash: AbstractPrimWrapper<String?>
) : RuntimeNetworkMapConfig(address, database, shell, pollingInterval, versionInfoValidation, localSigner, enmListener, adminListener, checkRevocation, identityManager, revocation, crlIssuer, authServiceConfig, authObjectId, fallbackVerificationCertificateChainHash)
