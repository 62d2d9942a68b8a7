/*
 * Describes a user-supplied Gemalto HSM signing key and builds its runtime form from the alias,
 * password credentials and an optional local certificate store. When no store is configured,
 * instantiate passes null on, and requiresGlobalCertificateStore reports that the global store
 * must be used instead. requiresUserInput tells the caller whether the password still has to be
 * obtained.
 */
package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.common.RuntimeGemaltoPasswordCredentialsConfig
import com.r3.enm.nsconfig.common.UserGemaltoPasswordCredentialsConfig
import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeLocalKeyStoreConfig
import com.r3.enm.nsconfig.runtime.signingservice.InstantiatedRuntimeGemaltoHsmSigningKeyConfig

@Suppress("ArrayInDataClass")
data class UserGemaltoHsmSigningKeyConfig(
        override val alias: String,
        val credentials: UserGemaltoPasswordCredentialsConfig,
        val certificateStore: UserLocalKeyStoreConfig? = Defaults.certificateStore) :
        UserSigningKeyConfig<InstantiatedRuntimeGemaltoHsmSigningKeyConfig>(alias, KeyType.GEMALTO_HSM, emptySet(), emptySet()) {

    /**
     * Holds the default for the certificateStore parameter, which is null, so omitting the store
     * selects the global one.
     */
    companion object Defaults {
        val certificateStore = null
    }

    override fun instantiate(context: ConfigContext): InstantiatedRuntimeGemaltoHsmSigningKeyConfig {
        // The wrapped alias is cast to AbstractPrimWrapper<String> to match the runtime
        // constructor's parameter type.
        return InstantiatedRuntimeGemaltoHsmSigningKeyConfig(
                this,
                (PrimWrapper.setTo(alias)) as AbstractPrimWrapper<String>,
                credentials.toRuntimeConfig(context),
                certificateStore?.let { it.toRuntimeConfig(context) } ?: Defaults.certificateStore
        )
    }

    /**
     * A missing password, unlike an empty one, is what triggers the prompt for this key type.
     */
    override fun requiresUserInput() = credentials.password == null

    // Without a local certificate store the global one has to be used
    override fun requiresGlobalCertificateStore() = certificateStore == null
}
