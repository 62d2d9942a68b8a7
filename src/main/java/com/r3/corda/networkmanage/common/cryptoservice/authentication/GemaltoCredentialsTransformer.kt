/*
 * Builds Gemalto key store credentials from a runtime config, taking the key store from config and
 * the password from config or a prompt. Only the password config subtype is handled; others raise
 * AuthenticationException. Interactive creation always throws, so fromUserInput returns null.
 */
package com.r3.corda.networkmanage.common.cryptoservice.authentication

import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.common.signer.AuthenticationException
import com.r3.enm.nsconfig.common.RuntimeGemaltoCrendentialsConfig
import com.r3.enm.nsconfig.common.RuntimeGemaltoPasswordCredentialsConfig

class GemaltoCredentialsTransformer : CredentialsTransformer<RuntimeGemaltoCrendentialsConfig, GemaltoAuthenticationCredentials>() {

    override fun transform(config: RuntimeGemaltoCrendentialsConfig, renderer: Renderer): GemaltoAuthenticationCredentials {
        return when (config) {
            is RuntimeGemaltoPasswordCredentialsConfig -> {
                // The config password is passed to getProperty, so it is used when present, and
                // otherwise a masked prompt asks for it, where Q or a null read aborts the login.
                val password = getProperty(config.password.invoke(), "Password", true, renderer)
                // This return exits transform directly from inside the when branch with the
                // finished credentials.
                return GemaltoKeyStoreCredentials(config.keyStore.invoke(), password)
            }
            else -> throw AuthenticationException("Unknown authentication type")
        }
    }

    /**
     * Always throws [AuthenticationException], as no Gemalto authentication method can be created from user input.
     *
     * @param renderer Context aware [Renderer] class.
     */
    override fun interactivelyGetCredentials(renderer: Renderer): GemaltoAuthenticationCredentials {
        throw AuthenticationException("Currently no Gemalto authentication methods that can be created from user input")
    }
}
