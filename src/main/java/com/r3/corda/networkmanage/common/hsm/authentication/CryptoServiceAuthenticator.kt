package com.r3.corda.networkmanage.common.hsm.authentication

import com.r3.appeng.accounts.client.UserInfo
import com.r3.corda.networkmanage.common.LoggingRenderer
import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.common.cryptoservice.CryptoService
import com.r3.corda.networkmanage.common.cryptoservice.authentication.AuthenticationCredentials
import com.r3.corda.networkmanage.common.cryptoservice.authentication.CredentialsTransformer
import com.r3.corda.networkmanage.common.cryptoservice.keygeneration.KeyConfig
import com.r3.corda.networkmanage.common.signer.AuthenticationException
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.common.RuntimeCredentialsConfig
import com.r3.enm.nsconfig.common.RuntimeUtimacoCredentialsConfig

import java.io.IOException

/**
 * Facility to connect and authenticate with a CryptoService.
 * [connectAndAuthenticate] allows using the [CryptoService] in order to perform operations by first providing
 * authentication credentials. After the provided lambda computation has been completed, successfully or otherwise,
 * there is an optional stage which can be run to automatically log off all authenticated users.
 *
 *  @param <T> The type of the credentials config supported by the crypto service
 *  @param <U> The type of the credentials supported by the crypto service
 *  @param <V> The type of the key config to pass to the crypto service for key generation.
 */
class CryptoServiceAuthenticator<T : RuntimeCredentialsConfig, U : AuthenticationCredentials, V : KeyConfig> (
        private val cryptoService: CryptoService<U, V>,
        private val credentialsConfigs: List<T>,
        private val credentialsTransformer: CredentialsTransformer<T, U>,
        ctx_: LoggingContext
) : ENMLoggable {

    override val ctx = ctx_.subContext("CryptoServiceAuthenticator")

    /**
     * @param headless If true then no user input will be accepted and users will only be authenticated with the configured credentials
     * @param renderer For tracking the status of the parseCredentialsAndAuthenticate method
     * @param logOff If a logOff request should be made once the request action has completed.
     * @param userInfo Allows the addition to user information to the audit log
     * @param block A function which will be run once authentication has been satisfied
     */
    fun <R> connectAndAuthenticate(headless: Boolean = false, renderer: Renderer = LoggingRenderer(ctx), logOff: Boolean = true, userInfo: UserInfo? = null, block: (CryptoService<U, V>) -> R) : R {
        // The finally block runs whether authentication fails, the block throws or it returns, so
        // with logOff set the service always ends logged out.
        return try {
            ctx.ops.debug { "Attempting to connect and authenticate" }
            // An existing session, for example one kept by an earlier call with logOff false, is
            // reused without reading any credentials.
            if (!cryptoService.isAuthenticated()) {
                val successfullyAuthenticated = parseCredentialsAndAuthenticate(renderer, headless)
                if (!successfullyAuthenticated) {
                    throw AuthenticationException("Insufficient authentication.")
                }
            }
            // An authenticated service must still report at least one user, or the block is not
            // run.
            val authenticatedUsers = cryptoService.getAuthenticatedUsers()

            if (authenticatedUsers.isEmpty()) {
                throw AuthenticationException("No logged in user.")
            }

            ctx.ops.debug { "Authentication sufficient" }
            renderer.printLine("Authentication sufficient")
            auditLogger.info("Users [$authenticatedUsers] successfully authenticated with Crypto Service.", userInfo = userInfo)

            ctx.ops.debug { "Calling crypto function" }
            block.invoke(cryptoService)
        } finally {
            if (logOff) {
                // A failing logOut is only reported, so it never replaces the block's result or
                // the exception already being thrown.
                try {
                    cryptoService.logOut()
                } catch (throwable: Throwable) {
                    renderer.printError(IOException("WARNING Exception while logging off", throwable))
                }
            }
        }
    }

    private fun isUtimaco(): Boolean = credentialsConfigs.any { it is RuntimeUtimacoCredentialsConfig }

    private fun printCurrentUserIfUtimaco(credentialsConfig: T, renderer: Renderer) {
        if (credentialsConfig is RuntimeUtimacoCredentialsConfig) {
            renderer.printLine("Currently authenticating user: ${credentialsConfig.username.invoke()}")
        }
    }
    /**
     * This method will attempt to parseCredentialsAndAuthenticate any credentials which have been provided in the
     * credentialsConfigs list. If the [CryptoService] is not sufficiently authenticated once this has been done, and
     * the 'headless' switch is not set, it will prompt the user on the [Renderer] for additional credentials.
     *
     * @param renderer Allows information to be printed both to standard out and to the logging framework
     * @param headless If true then no user input will be accepted and users will only be authenticated with the configured credentials.
     */
    private fun parseCredentialsAndAuthenticate(renderer: Renderer, headless: Boolean): Boolean {
        // Utimaco configs may be narrowed to the accounts the user picks, and that prompt appears
        // whenever more than one Utimaco account is configured, regardless of headless.
        val authenticationConfigs: List<T> =
            if (isUtimaco()) {
                val utimacoAuthenticator = UtimacoAuthenticator(credentialsConfigs, ctx)
                utimacoAuthenticator.filterUtimacoAccounts(renderer)
            } else {
                credentialsConfigs
            }

        authenticationConfigs.forEach {
            // Once the service is authenticated, the remaining configs are skipped and never
            // transformed.
            if (!cryptoService.isAuthenticated()) {
                printCurrentUserIfUtimaco(it, renderer)
                val credentials = credentialsTransformer.transform(it, renderer)
                cryptoService.authenticate(credentials)
            }
        }

        if (!headless) {
            // Users are asked again until the service is authenticated. A null from fromUserInput
            // ends the loop and leads to a false result.
            while (!cryptoService.isAuthenticated()) {
                val credentials = credentialsTransformer.fromUserInput(renderer)
                if (credentials != null) {
                    cryptoService.authenticate(credentials)
                    if (!cryptoService.isAuthenticated()) {
                        renderer.printLine("Insufficient authentication level. Authenticating another user.\n")
                    }
                } else {
                    break
                }
            }
        }

        // The outcome comes from the service itself, because a single authenticate call may not be
        // enough.
        return cryptoService.isAuthenticated()
    }

    /**
     * Ends the session for callers that passed logOff false. Errors are reported the same way as
     * in connectAndAuthenticate.
     */
    fun close(renderer: Renderer = LoggingRenderer(ctx)) {
        try {
            cryptoService.logOut()
        } catch (throwable: Throwable) {
            renderer.printError(IOException("WARNING Exception while logging off", throwable))
        }
    }
}
