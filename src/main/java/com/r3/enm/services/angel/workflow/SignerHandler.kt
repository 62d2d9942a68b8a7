/*
 * Decides whether a managed Signer service is healthy and supplies its startup arguments. The
 * health check parses the service configuration and validates it. If the Signer has an admin
 * listener, the check then connects a client to that port, waits for the connection and sends a
 * ping. Each of those two waits has its own time limit. A PING_RESPONSE reply, or having no admin
 * listener at all, counts as healthy, while a parse failure is reported and gives false.
 */
package com.r3.enm.services.angel.workflow

import com.fasterxml.jackson.databind.ObjectMapper
import com.r3.enm.admin.api.protocol.AdminProtocol
import com.r3.enm.admin.client.SignerClientV1
import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.ConfigParsingException
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeSigningServiceConfig
import com.r3.enm.nsconfig.user.signingservice.UserSigningServiceConfig
import com.r3.enm.nsutils.nsNetty
import com.r3.enm.servicesapi.zone.ManagedServiceType
import com.r3.libs.obfuscator.ObfuscationOptions
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * ManagedServiceHandler for the Signer service
 */
class SignerHandler(jarName: String, private val ctx: LoggingContext, private val context: ConfigContext,
                    private val obfuscationOptions: ObfuscationOptions) :
        ManagedServiceHandler(ManagedServiceType.SIGNER, jarName, ctx, context, obfuscationOptions) {

    companion object {
        /**
         * Applied separately to the connection wait and to the ping, so one check can block for up
         * to twice this.
         */
        val SIGNER_CONNECT_TIMEOUT: Duration = Duration.ofSeconds(10L)
    }


    /**
     * Each option is passed as one string holding both flag and value. An absent seed, passphrase
     * or working directory gives an empty string, so the list always has three elements.
     */
    override fun startupArgs(): List<String> {
        //CLI args to be passed to the Signer
        return listOf(obfuscationOptions.cliSeed?.let { "--config-obfuscation-seed " + obfuscationOptions.cliSeed } ?: "",
                obfuscationOptions.cliPassphrase?.let { "--config-obfuscation-passphrase " + obfuscationOptions.cliPassphrase } ?: "",
                ManagedServiceHandler.buildWorkingDirStartupArg(context))

    }

    /**
     * Gives true when adminListener is null, so a Signer without one is judged on its
     * configuration alone.
     */
    private fun canConnectToSignerAdminListener(config: RuntimeSigningServiceConfig): Boolean {
        return config.adminListener?.let {adminConfig ->
            val address: SocketAddress = InetSocketAddress(adminConfig.port.invoke().toInt())
            val adminClient = SignerClientV1(address, ObjectMapper(), NSNettyLogWrapper(ctx, "Signer Client"),
                    SocketConfig(
                            adminConfig.verbose.invoke(),
                            adminConfig.reconnect.invoke(),
                            adminConfig.ssl?.let { nsNetty(it) }
                    )
            )
            adminClient.connect()
            // use closes the client once the ping result is known, whether it is true, false or
            // thrown.
            adminClient.use {
                canConnectAndPingSignerAdminListener(adminClient)
            }
        } ?: true
    }

    private fun canConnectAndPingSignerAdminListener(client: SignerClientV1): Boolean {
        return try {
            // The result is discarded; this only blocks until connected, and a timeout throws and
            // ends in false below.
            client.waitForConnection().get(SIGNER_CONNECT_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)
            val response = client.pingServer().get(SIGNER_CONNECT_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)
            // The safe call makes a null response and a response with a null protocol both fall
            // into the null branch.
            when (response?.protocol) {
                null -> {
                    ctx.ops.warn { "No response when tried to ping the Signer Admin RPC" }
                    false
                }
                AdminProtocol.PING_RESPONSE -> {
                    ctx.ops.info { "Got ping response from Signer Admin RPC" }
                    true
                }
                else  -> {
                    ctx.ops.warn { "Response protocol ${response.protocol} not matching ${AdminProtocol.PING_RESPONSE}" }
                    false
                }
            }
        } catch (e: Exception) {
            // Every exception, timeouts and interrupted waits included, makes the listener count
            // as unreachable.
            ctx.ops.warn { "Error while connecting and pinging the Signer Admin RPC" }
            false
        }
    }

    override fun isServiceHealthy(): Boolean {
        //to be healthy a Signer should have:
        // a valid configuration
        // and Signer's adminListener should be reachable (if configured)
        try {
            // A config that cannot be parsed throws ConfigParsingException, handled at the end.
            val config = readServiceConfig(managedService) as UserSigningServiceConfig
            ctx.ops.info { "Signer's configuration could be parsed" }
            // validate returns the problems found, so an empty result means valid; takeIf turns
            // false into null, and the elvis then returns false without any connection attempt.
            return config.validate(context = context).isEmpty().also { configValid ->
                when (configValid)  {
                    false -> ctx.ops.warn { "Signer's configuration is not valid, service is not healthy" }
                    true -> {}
                }
            }.takeIf { it }?.run {
                // This return leaves isServiceHealthy itself, so reachability becomes the final
                // answer once the config is valid.
                return canConnectToSignerAdminListener(config.toRuntimeConfig(context)).also {
                    when (it) {
                        true  -> ctx.ops.info { "Signer's adminListener is reachable (or not configured), considered healthy" }
                        false -> ctx.ops.warn { "Signer's adminListener is not reachable, not considered healthy" }
                    }
                }
            } ?: return false

        } catch (e: ConfigParsingException) {
            // The exception is reported with the ops prefix attached before the warning is logged.
            ctx.ops.report(e.copyWithPrefixAndSuffix(prefix = ctx.ops.buildPrefix()))
            ctx.ops.warn { "Signer's configuration couldn't be parsed, service is not healthy" }
            return false
        }

    }
}
