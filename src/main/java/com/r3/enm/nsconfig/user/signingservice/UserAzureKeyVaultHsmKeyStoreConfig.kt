/*
 * Holds the user settings for an Azure Key Vault HSM key store, its vault URL and protection
 * level, and converts them into the runtime key store config.
 */
package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.runtime.PrimWrapper.Companion.setTo
import com.r3.enm.nsconfig.runtime.signingservice.InstantiatedRuntimeAzureKeyVaultHsmKeyStoreConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeAzureKeyVaultHsmKeyStoreConfig

data class UserAzureKeyVaultHsmKeyStoreConfig(
    val keyVaultUrl: String,
    val protection: AzureKeyStoreProtection
) :
    RuntimeConfigInstantiable<RuntimeAzureKeyVaultHsmKeyStoreConfig>()
{
    /**
     * Passes this user config along with each field wrapped through setTo; the context is not
     * read.
     */
    override fun instantiate(context: ConfigContext): RuntimeAzureKeyVaultHsmKeyStoreConfig = InstantiatedRuntimeAzureKeyVaultHsmKeyStoreConfig(
        this,
        keyVaultUrl.setTo(),
        protection.setTo()
    )
}
