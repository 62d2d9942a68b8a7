/*
 * Turns a runtime Securosys credentials config into credentials, taken either from configured
 * values or from a blank config when built interactively. Both routes end in transform. It reads
 * each value through the inherited getProperty, passing a field label and a flag that is true only
 * for the password.
 */
package com.r3.corda.networkmanage.common.cryptoservice.authentication

import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.common.signer.AuthenticationException
import com.r3.enm.nsconfig.common.InstantiatedRuntimeSecurosysPasswordCredentialsConfig
import com.r3.enm.nsconfig.common.RuntimeSecurosysCrendentialsConfig
import com.r3.enm.nsconfig.common.RuntimeSecurosysPasswordCredentialsConfig
import com.r3.enm.nsconfig.common.UserSecurosysPasswordCredentialsConfig
import com.r3.enm.nsconfig.runtime.PrimWrapper

class SecurosysCredentialsTransformer : CredentialsTransformer<RuntimeSecurosysCrendentialsConfig, SecurosysAuthenticationCredentials>() {
    /**
     * Only the password variant is recognised. Any other config type fails with
     * AuthenticationException, not the IllegalStateException the Utimaco transformer throws.
     */
    override fun transform(config: RuntimeSecurosysCrendentialsConfig, renderer: Renderer): SecurosysAuthenticationCredentials {
        when (config) {
            is RuntimeSecurosysPasswordCredentialsConfig ->
                return SecurosysPasswordCredentials(getProperty(config.username(), "Username", false, renderer), getProperty(config.password(), "Password", true, renderer))
            else ->
                throw AuthenticationException("Unknown authentication type")
        }
    }

    /**
     * Builds a password config with every value null, so both username and password reach
     * getProperty unset, on the same path as a configured login.
     */
    override fun interactivelyGetCredentials(renderer: Renderer): SecurosysAuthenticationCredentials =
        this.transform(InstantiatedRuntimeSecurosysPasswordCredentialsConfig(UserSecurosysPasswordCredentialsConfig(null, null), PrimWrapper.setTo(null), PrimWrapper.setTo(null)), renderer)
}
