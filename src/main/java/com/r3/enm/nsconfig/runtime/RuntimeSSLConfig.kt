package com.r3.enm.nsconfig.runtime

/**
 * TLS settings of a socket: its key store, its trust store and whether peers are validated.
 */
abstract class RuntimeSSLConfig(
        val keyStore: RuntimeSSLKeyStoreConfig,
        val trustStore: RuntimeSSLTrustStoreConfig,
        val validate: AbstractPrimWrapper<Boolean>
) : RuntimeConfig()
