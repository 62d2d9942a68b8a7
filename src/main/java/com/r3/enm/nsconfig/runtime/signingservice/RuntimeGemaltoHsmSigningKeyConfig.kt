/*
 * Abstract signing-key config for a Gemalto HSM key, holding its credentials and an optional
 * per-key certificate store.
 */
package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.common.RuntimeGemaltoCrendentialsConfig
import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeLocalKeyStoreConfig

abstract class RuntimeGemaltoHsmSigningKeyConfig(
    alias: AbstractPrimWrapper<String>,
    val credentials: RuntimeGemaltoCrendentialsConfig,
    val certificateStore: RuntimeLocalKeyStoreConfig? = null
) : RuntimeSigningKeyConfig(alias) {
    /**
     * Prefers the key's own store. If that is null, it falls back to
     * parentConfig.globalCertificateStore, and requireNotNull throws IllegalArgumentException when
     * that is null as well.
     */
    override fun getCertificateStoreConfig(parentConfig: RuntimeSigningServiceConfig): RuntimeLocalKeyStoreConfig =
        certificateStore ?: requireNotNull(parentConfig.globalCertificateStore)
}
