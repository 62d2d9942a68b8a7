package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeLocalKeyStoreConfig

/**
 * Contains all static configuration required to connect to an Utimaco HSM node to manage and sign with a key held in that HSM.
 */
abstract class RuntimeUtimacoHsmSigningKeyConfig(
        alias: AbstractPrimWrapper<String>,
        val keyStore: RuntimeUtimacoHsmKeyStoreConfig,
        val group: AbstractPrimWrapper<String>,
        val specifier: AbstractPrimWrapper<Int>,
        val authThreshold: AbstractPrimWrapper<Int>,
        val certificateStore: RuntimeLocalKeyStoreConfig? = null
) : RuntimeSigningKeyConfig(alias) {
    /**
     * Returns [certificateStore] if present, otherwise returns the global certificateStore found in the wrapping
     * [parentConfig]. Throws [IllegalArgumentException] if neither is present.
     */
    override fun getCertificateStoreConfig(parentConfig: RuntimeSigningServiceConfig): RuntimeLocalKeyStoreConfig {
        // The key's own certificate store wins even when a global one is set. The thrown message
        // names neither this key nor its alias.
        return this.certificateStore
                ?: parentConfig.globalCertificateStore
                ?: throw IllegalArgumentException("Required value was null.")
    }
}
