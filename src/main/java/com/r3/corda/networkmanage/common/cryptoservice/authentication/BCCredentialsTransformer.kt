package com.r3.corda.networkmanage.common.cryptoservice.authentication

import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.common.signer.AuthenticationException
import com.r3.enm.nsconfig.common.RuntimeBCPasswordCredentialsConfig

/**
 * Builds keystore credentials whose only input is the password.
 */
class BCCredentialsTransformer : CredentialsTransformer<RuntimeBCPasswordCredentialsConfig, BCKeyStoreCredentials>() {

    override fun transform(config: RuntimeBCPasswordCredentialsConfig, renderer: Renderer): BCKeyStoreCredentials {
        // A null or blank configured password falls back to a masked prompt; a value of Q from
        // either source aborts the login.
        val password = getProperty(config.password.invoke(), "Password", true, renderer)
        return BCKeyStoreCredentials(password)
    }

    /**
     * Always throws [AuthenticationException], as no BC authentication method can be created from user input.
     *
     * @param renderer Context aware [Renderer] class.
     */
    override fun interactivelyGetCredentials(renderer: Renderer): BCKeyStoreCredentials {
        throw AuthenticationException("Currently no BC authentication methods that can be created from user input")
    }
}
