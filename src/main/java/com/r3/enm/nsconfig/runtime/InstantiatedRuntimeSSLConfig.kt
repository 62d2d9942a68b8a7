/*
 * Binds the user SSL config to a resolved key store, trust store and validate flag, passing those
 * three unchanged to RuntimeSSLConfig.
 */
package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.user.UserSSLConfig

class InstantiatedRuntimeSSLConfig(
        override val userConfig: UserSSLConfig,
        keyStore: RuntimeSSLKeyStoreConfig,
        trustStore: RuntimeSSLTrustStoreConfig,
        validate: AbstractPrimWrapper<Boolean>
) : RuntimeSSLConfig(
        keyStore = keyStore,
        trustStore = trustStore,
        validate = validate
)
