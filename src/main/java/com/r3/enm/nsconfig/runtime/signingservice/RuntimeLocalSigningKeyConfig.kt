/*
 * Abstract signing-key config for a key kept in a local key store, together with the key's wrapped
 * password and algorithm name.
 */
package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeLocalKeyStoreConfig

abstract class RuntimeLocalSigningKeyConfig(
    alias: AbstractPrimWrapper<String>,
    val keyStore: RuntimeLocalKeyStoreConfig,
    val password: AbstractPrimWrapper<String>,
    val algorithm: AbstractPrimWrapper<String>
) : RuntimeSigningKeyConfig(alias) {
    /**
     * The key store also serves as the certificate store, so parentConfig is never consulted.
     */
    override fun getCertificateStoreConfig(parentConfig: RuntimeSigningServiceConfig) = keyStore
}
