/*
 * Base for turning a typed runtime credentials config into authentication credentials, with a
 * shared prompt path for values missing from config. Subclasses implement transform and
 * interactivelyGetCredentials, and callers use fromUserInput as the interactive entry point.
 * getProperty prefers the config value and otherwise asks the Renderer, masking input on request.
 */
package com.r3.corda.networkmanage.common.cryptoservice.authentication

import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.common.signer.AuthenticationException
import com.r3.corda.networkmanage.common.utils.nullIfBlank
import com.r3.enm.nsconfig.common.RuntimeCredentialsConfig

abstract class CredentialsTransformer<T : RuntimeCredentialsConfig, U : AuthenticationCredentials> {
    abstract fun transform(config: T, renderer: Renderer): U
    internal abstract fun interactivelyGetCredentials(renderer: Renderer): U?
    fun fromUserInput(renderer: Renderer): U? {
        return try {
            interactivelyGetCredentials(renderer)
        } catch (e: AuthenticationException) {
            null
        }
    }

    internal fun getProperty(propertyFromConfig: String?, propertyName: String, maskInput: Boolean, renderer: Renderer): String {
        val propertyVal = propertyFromConfig?.nullIfBlank() ?: readInput(propertyName, maskInput, renderer)
        // A null read from the renderer, or Q typed in either case, aborts with
        // AuthenticationException rather than returning a value.
        if (propertyVal == null || "q" == propertyVal.toLowerCase())
            throw AuthenticationException("User aborted login.")
        return propertyVal
    }

    private fun readInput(propertyName: String, maskInput: Boolean, renderer: Renderer): String? {
        val promptMessage = "Enter $propertyName (or Q to quit): "
        return if (maskInput) renderer.readPassword(promptMessage) else renderer.readInput(promptMessage)
    }

}
