/*
 * Turns a runtime Utimaco credentials config into password, key file or card reader credentials.
 * transform asks getProperty for the username first and then dispatches on the config subtype.
 * interactivelyGetCredentials prints a menu, builds a config with unset values for the chosen
 * method and hands it to transform, so both routes share one path. All prompts and reads go
 * through the renderer passed in.
 */
package com.r3.corda.networkmanage.common.cryptoservice.authentication

import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.common.signer.AuthenticationException
import com.r3.enm.nsconfig.common.InstantiatedRuntimeUtimacoCardReaderCredentialsConfig
import com.r3.enm.nsconfig.common.InstantiatedRuntimeUtimacoPasswordCredentialsConfig
import com.r3.enm.nsconfig.common.RuntimeUtimacoCardReaderCredentialsConfig
import com.r3.enm.nsconfig.common.RuntimeUtimacoCredentialsConfig
import com.r3.enm.nsconfig.common.RuntimeUtimacoKeyFileCredentialsConfig
import com.r3.enm.nsconfig.common.RuntimeUtimacoPasswordCredentialsConfig
import com.r3.enm.nsconfig.common.UserUtimacoCardReaderCredentialsConfig
import com.r3.enm.nsconfig.common.UserUtimacoPasswordCredentialsConfig
import com.r3.enm.nsconfig.runtime.PrimWrapper

class UtimacoCredentialsTransformer : CredentialsTransformer<RuntimeUtimacoCredentialsConfig, UtimacoAuthenticationCredentials>() {
    override fun transform(config: RuntimeUtimacoCredentialsConfig, renderer: Renderer): UtimacoAuthenticationCredentials {
        // This is read before the type check, so even an unknown config type prompts through
        // getProperty for the username before it fails.
        val username = getProperty(config.username(), "User Name", false, renderer)
        // The password and key file branches read the password with the flag set to true. The key
        // file path comes straight from the config, without getProperty.
        when (config) {
            is RuntimeUtimacoPasswordCredentialsConfig ->
                return UtimacoPasswordCredentials(username, getProperty(config.password(), "Password", true, renderer))
            is RuntimeUtimacoKeyFileCredentialsConfig ->
                return UtimacoKeyFileCredentials(username, getProperty(config.password(), "Password", true, renderer), config.keyFilePath())
            is RuntimeUtimacoCardReaderCredentialsConfig -> {
                val line = renderer.readInput("Connect the card reader and press any key (or Q to quit): ")
                // A null read does not match "q", so the login carries on. Only q or Q, in either
                // case, aborts.
                if (line?.toLowerCase() == "q")
                    throw (AuthenticationException("User aborted login."))
                // The device comes from the config. In the interactive route it is the fixed
                // string that menu choice 2 sets.
                return UtimacoCardReaderCredentials(username, config.device())
            }
            else ->
                throw IllegalStateException("Unknown authentication type: ${config.javaClass.name}")
        }
    }


    /**
     * The menu offers no key file option, so key file credentials can only come from a supplied
     * config.
     */
    override fun interactivelyGetCredentials(renderer: Renderer): UtimacoAuthenticationCredentials {
        renderer.printLine("Select authentication method\n" +
                "1, Username / Password\n" +
                "2, Card reader\n" +
                "Q, Quit\n")
        // The answer must match exactly. For example, " 1" with a space falls to the invalid
        // branch.
        val answer = renderer.readInput()
        when (answer) {
            "1" -> return this.transform(InstantiatedRuntimeUtimacoPasswordCredentialsConfig(UserUtimacoPasswordCredentialsConfig(null, null),
                    PrimWrapper.setTo(null), PrimWrapper.setTo(null)), renderer)
            "2" -> return this.transform(InstantiatedRuntimeUtimacoCardReaderCredentialsConfig(UserUtimacoCardReaderCredentialsConfig(null, ":cs2:auto:USB0"),
                    PrimWrapper.setTo(null), PrimWrapper.setTo(":cs2:auto:USB0")), renderer)
            "Q", "q" -> throw AuthenticationException("User aborted login.")
            // A null answer aborts instead of reprinting the menu, which ends the recursion once
            // input runs out.
            null -> throw AuthenticationException("No input available, login aborted.")
            else -> {
                renderer.printLine("Invalid input")
                // Each invalid answer reprints the menu through a recursive call.
                return interactivelyGetCredentials(renderer)
            }
        }
    }


}
