/*
 * Holds a user-written Securosys HSM signing-key config and builds its runtime form, converting
 * the key store, each credential entry and the optional certificate store with the same context.
 * It also tells callers whether credentials must be asked for and whether the global certificate
 * store is needed.
 */
package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.common.UserSecurosysPasswordCredentialsConfig
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.signingservice.InstantiatedRuntimeSecurosysHsmSigningKeyConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeSecurosysHsmSigningKeyConfig

/**
 * Passes empty rule sets to the base class, so the non-blank alias rule that the base class adds
 * is the only validation rule.
 */
data class UserSecurosysHsmSigningKeyConfig(
        override val alias : String,
        val keyStore: UserSecurosysHsmKeyStoreConfig,
        val credentials: List<UserSecurosysPasswordCredentialsConfig>,
        val certificateStore: UserLocalKeyStoreConfig? = null
) : UserSigningKeyConfig<RuntimeSecurosysHsmSigningKeyConfig>(alias, KeyType.SECUROSYS_HSM, emptySet(), emptySet()) {
    override fun instantiate(context: ConfigContext): RuntimeSecurosysHsmSigningKeyConfig {
        // A null certificateStore stays null here, the same case in which
        // requiresGlobalCertificateStore returns true.
        return InstantiatedRuntimeSecurosysHsmSigningKeyConfig(
                this,
                PrimWrapper.setTo(alias),
                keyStore.toRuntimeConfig(context),
                credentials.map { it.toRuntimeConfig(context) },
                certificateStore?.toRuntimeConfig(context)
        )
    }

    override fun requiresUserInput() : Boolean {
        // An empty credentials list gives false.
        return credentials.any { it.username == null || it.password == null }
    }

    override fun requiresGlobalCertificateStore() : Boolean{
        // Make sure if no certificate store has been specified here that we use the global one.
        return certificateStore  == null
    }
}
