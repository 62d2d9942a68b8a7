/*
 * Describes a signing key kept in Azure Key Vault HSM, combining the key store, service principal
 * credentials and an optional certificate store under an alias. It fixes the key type to
 * AZURE_KEY_VAULT_HSM and registers no user or runtime validation rules. Instantiation converts
 * each nested config to its runtime form using the same context.
 */
package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.common.UserAzureKeyVaultServicePrincipalCredentialsConfig
import com.r3.enm.nsconfig.runtime.PrimWrapper.Companion.setTo
import com.r3.enm.nsconfig.runtime.signingservice.InstantiatedRuntimeAzureKeyVaultHsmSigningKeyConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeAzureKeyVaultHsmSigningKeyConfig

data class UserAzureKeyVaultHsmSigningKeyConfig(
    override val alias: String,
    val keyStore: UserAzureKeyVaultHsmKeyStoreConfig,
    val credentials: UserAzureKeyVaultServicePrincipalCredentialsConfig,
    val certificateStore: UserLocalKeyStoreConfig? = null
) : UserSigningKeyConfig<RuntimeAzureKeyVaultHsmSigningKeyConfig>(
    alias = alias,
    type = KeyType.AZURE_KEY_VAULT_HSM,
    userValidationRules = emptySet(),
    runtimeValidationRules = emptySet()
) {
    /**
     * Without its own certificate store the key needs the global one; supplying certificateStore
     * removes that need.
     */
    override fun requiresGlobalCertificateStore(): Boolean = certificateStore == null

    /**
     * Never asks for user input, whatever the fields hold.
     */
    override fun requiresUserInput(): Boolean = false

    /**
     * A null certificateStore stays null in the runtime config instead of being instantiated.
     */
    override fun instantiate(context: ConfigContext): RuntimeAzureKeyVaultHsmSigningKeyConfig = InstantiatedRuntimeAzureKeyVaultHsmSigningKeyConfig(
        this,
        alias.setTo(),
        keyStore.toRuntimeConfig(context),
        credentials.toRuntimeConfig(context),
        certificateStore?.toRuntimeConfig(context)
    )
}
