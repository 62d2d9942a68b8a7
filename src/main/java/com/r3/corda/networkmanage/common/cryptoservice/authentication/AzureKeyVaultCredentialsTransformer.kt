/*
 * Builds Azure Key Vault service principal credentials from a runtime config, reading the key
 * store path, alias and client ID straight from their config suppliers. Only the service principal
 * config subtype is accepted; any other subtype raises AuthenticationException. Interactive
 * creation always throws, so fromUserInput on this transformer returns null.
 */
package com.r3.corda.networkmanage.common.cryptoservice.authentication

import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.common.signer.AuthenticationException
import com.r3.enm.nsconfig.common.RuntimeAzureKeyVaultCrendentialsConfig
import com.r3.enm.nsconfig.common.RuntimeAzureKeyVaultServicePrincipalCredentialsConfig

class AzureKeyVaultCredentialsTransformer : CredentialsTransformer<RuntimeAzureKeyVaultCrendentialsConfig, AzureKeyVaultCredentials>() {

    override fun transform(config: RuntimeAzureKeyVaultCrendentialsConfig, renderer: Renderer): AzureKeyVaultCredentials {
        return when (config) {
            is RuntimeAzureKeyVaultServicePrincipalCredentialsConfig -> {
                // Only a null password from config leads to a masked prompt; getProperty is given
                // null, so a non-null config value, even a blank one, is used as is, while a null
                // read or a typed Q aborts.
                val password = config.keyStorePassword.invoke() ?: getProperty(null, "Key Store Password", true, renderer)
                AzureKeyVaultServicePrincipalCredentials(config.keyStorePath.invoke(), password, config.keyStoreAlias.invoke(), config.clientId.invoke())
            }
            else -> throw AuthenticationException("Unknown authentication type")
        }
    }

    /**
     * Always throws [AuthenticationException], as no Azure Key Vault authentication method can be created from user input.
     *
     * @param renderer Context aware [Renderer] class.
     */
    override fun interactivelyGetCredentials(renderer: Renderer): AzureKeyVaultCredentials {
        throw AuthenticationException("Currently no Azure Key Vault authentication methods that can be created from user input")
    }
}
