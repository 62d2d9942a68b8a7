/*
 * Binds a user Azure Key Vault HSM signing key config to its resolved runtime values and passes
 * them to the runtime base class. Its only added behaviour picks the certificate store, which
 * needs the enclosing signing service config as an argument.
 */
package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.common.RuntimeAzureKeyVaultCrendentialsConfig
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeLocalKeyStoreConfig
import com.r3.enm.nsconfig.user.signingservice.UserAzureKeyVaultHsmSigningKeyConfig

/**
 * Instantiated [RuntimeAzureKeyVaultHsmSigningKeyConfig] on [UserAzureKeyVaultHsmSigningKeyConfig]
 */
class InstantiatedRuntimeAzureKeyVaultHsmSigningKeyConfig(
        override val userConfig: UserAzureKeyVaultHsmSigningKeyConfig,
        alias: PrimWrapper<String>,
        keyStore: RuntimeAzureKeyVaultHsmKeyStoreConfig,
        credentials: RuntimeAzureKeyVaultCrendentialsConfig,
        certificateStore: RuntimeLocalKeyStoreConfig? = null
) : RuntimeAzureKeyVaultHsmSigningKeyConfig(alias, keyStore, credentials, certificateStore) {
    /**
     * Throws IllegalArgumentException when neither this key nor the parent has a certificate
     * store. A store set on this key wins even when a global one also exists.
     */
    override fun getCertificateStoreConfig(parentConfig: RuntimeSigningServiceConfig): RuntimeLocalKeyStoreConfig {
        // Falls back to the global certificate store only when no own store is configured
        return certificateStore ?: requireNotNull(parentConfig.globalCertificateStore)
    }
}
