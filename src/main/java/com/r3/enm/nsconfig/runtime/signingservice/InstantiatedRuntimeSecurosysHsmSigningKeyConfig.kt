/*
 * Binds a user Securosys HSM signing key config to its resolved runtime values, including a list
 * of credentials, and passes them to the runtime base class. Its only added behaviour picks the
 * certificate store from this key or its parent.
 */
package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.common.RuntimeSecurosysCrendentialsConfig
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeLocalKeyStoreConfig
import com.r3.enm.nsconfig.user.signingservice.UserSecurosysHsmSigningKeyConfig

/**
 * Instantiation of [RuntimeSecurosysHsmSigningKeyConfig] on [UserSecurosysHsmSigningKeyConfig]
 */
class InstantiatedRuntimeSecurosysHsmSigningKeyConfig(
        override val userConfig: UserSecurosysHsmSigningKeyConfig,
        alias: PrimWrapper<String>,
        keyStore: RuntimeSecurosysHsmKeyStoreConfig,
        credentials: List<RuntimeSecurosysCrendentialsConfig>,
        certificateStore: RuntimeLocalKeyStoreConfig? = null
) : RuntimeSecurosysHsmSigningKeyConfig(alias, keyStore, credentials, certificateStore) {
    /**
     * Throws IllegalArgumentException when both stores are null. A store set on this key takes
     * precedence over the global one from the parent.
     */
    override fun getCertificateStoreConfig(parentConfig: RuntimeSigningServiceConfig): RuntimeLocalKeyStoreConfig {
        // Falls back to the global certificate store only when no own store is configured
        return certificateStore ?: requireNotNull(parentConfig.globalCertificateStore)
    }
}
