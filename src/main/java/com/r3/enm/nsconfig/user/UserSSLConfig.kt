package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.runtime.InstantiatedRuntimeSSLConfig
import com.r3.enm.nsconfig.runtime.RuntimeSSLConfig
import com.r3.enm.nsconfig.runtime.RuntimeSSLKeyStoreConfig
import com.r3.enm.nsconfig.runtime.RuntimeSSLTrustStoreConfig
import com.r3.enm.nsconfig.runtime.SorD

/**
 * Configuration file TLS key and trust stores.
 *
 * @property keyStore TLS key store config. See [UserSSLKeyStoreConfig] for additional details.
 * @property trustStore TLS trust store config. See [UserSSLTrustStoreConfig] for additional details.
 * @property validate Validation flag; defaults to `true` when omitted.
 */
data class UserSSLConfig(
    val keyStore: UserSSLKeyStoreConfig,
    val trustStore: UserSSLTrustStoreConfig,
    val validate: Boolean?
) : RuntimeConfigInstantiable<RuntimeSSLConfig>() {
    override fun instantiate(context: ConfigContext): InstantiatedRuntimeSSLConfig {
        // Each store's runtime config must be the matching key or trust store type, or the cast
        // throws ClassCastException.
        return InstantiatedRuntimeSSLConfig(
            this,
            keyStore.toRuntimeConfig(context) as RuntimeSSLKeyStoreConfig,
            trustStore.toRuntimeConfig(context) as RuntimeSSLTrustStoreConfig,
            SorD(validate, Defaults.validate)
        )
    }

    companion object Defaults {
        /**
         * Used when validate is null, so validation is on unless it is turned off explicitly.
         */
        const val validate: Boolean = true
    }
}
