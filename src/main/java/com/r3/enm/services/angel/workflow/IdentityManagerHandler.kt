package com.r3.enm.services.angel.workflow

import com.r3.enm.core.sockets.client.NSNettyClient
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.ConfigParsingException
import com.r3.enm.nsconfig.runtime.RuntimeSocketConfig
import com.r3.enm.nsconfig.user.ConfigFileServiceType
import com.r3.enm.nsconfig.user.UserIMConfig
import com.r3.enm.nsutils.nsNetty
import com.r3.enm.servicesapi.zone.ManagedServiceType
import com.r3.enm.servicesclients.identitymanager.IdentityManagerServiceClient
import com.r3.enm.servicesclients.ping.ENMServiceClient
import com.r3.enm.servicesclients.revocation.RevocationServiceDirectClient
import com.r3.libs.obfuscator.ObfuscationOptions
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class IdentityManagerHandler(
    jarName: String,
    private val obfuscationOptions: ObfuscationOptions,
    private val ctx: LoggingContext,
    private val context: ConfigContext
) : ManagedServiceHandler(
    ManagedServiceType.IDENTITY_MANAGER,
    jarName,
    ctx,
    context,
    obfuscationOptions
) {

    /**
     * Command-line arguments passed to the service on startup.
     */
    override fun startupArgs() = listOf(
        if (obfuscationOptions.cliSeed != null) "--config-obfuscation-seed ${obfuscationOptions.cliSeed}" else "",
        if (obfuscationOptions.cliPassphrase != null) "--config-obfuscation-passphrase ${obfuscationOptions.cliPassphrase}" else "",
        ManagedServiceHandler.buildWorkingDirStartupArg(context)
    )

    /**
     * @see ManagedServiceHandler.isServiceHealthy
     */
    override fun isServiceHealthy(): Boolean {

        // Health status of the configuration and of each workflow
        val healthReport = mutableMapOf<String, Boolean>()

        // imConfig holds a runtime config only when parsing and validation both succeed. Otherwise
        // it is null and "Configuration" is set to false, which forces the overall result to false
        // and skips every workflow check.
        val imConfig = try {
            val maybeImConfig = readServiceConfig(managedService) as UserIMConfig

            val configErrors = maybeImConfig.validate(context = context)
            // If the IM configuration is valid, build its runtime configuration
            if (configErrors.isEmpty()) {
                maybeImConfig.toDefaultRuntimeConfig(context)
            } else {
                healthReport["Configuration"] = false
                null
            }
        } catch (configEx: ConfigParsingException) {
            // A parse error is reported with the ops prefix added, then handled the same way as a
            // validation failure.
            ctx.ops.report(configEx.copyWithPrefixAndSuffix(ctx.ops.buildPrefix()))
            healthReport["Configuration"] = false
            null
        }

        // If I have received a configuration, perform a health check on each workflow
        if (imConfig != null) {
            var serviceAddress = InetAddress.getByName(imConfig.address().host)
            // A wildcard bind address is replaced with the local host address so that the client
            // has a concrete host to connect to.
            if(serviceAddress.isAnyLocalAddress) serviceAddress = InetAddress.getLocalHost()
            val workflows = imConfig.workflows

            workflows.forEach { (workflowName, workflow) ->
                val deplConf = workflow.enmListener
                val svcType = workflow.type()
                val serviceClient = managedServiceClient(svcType, serviceAddress, deplConf)
                // Workflows whose type has no matching client are logged and skipped, so they add
                // no entry to the report.
                if(serviceClient == null) {
                    ctx.ops.warn { "Unrecognised ENM service type ${workflow.type}" }
                    return@forEach
                }
                ctx.ops.info { "Identity Manager $workflowName is configured with an ENM listener on port ${deplConf.port}"}

                healthReport[workflowName] = this.healthCheck(serviceClient, workflowName)
            }
        }

        // Every entry is logged before folding. The fold starts at true and ANDs each value, so
        // {Configuration: false} gives false, while an empty report gives true.
        return healthReport.map { (serviceName, healthy) ->
            ctx.ops.info { "Identity Manager $serviceName is healthy: $healthy" }
            healthy
        }.fold(true) { acc, healthy -> healthy && acc }
    }

    /**
     * Returns true only if the connection and the ping each complete within HEALTH_CHECK_TIMEOUT
     * and the ping response is non-null. Timeouts and execution failures return false, and any
     * other exception propagates to the caller.
     */
    private fun healthCheck(serviceClient: NSNettyClient, workflowName: String): Boolean {
        return try {
            // Start connecting; waitForConnection below confirms the connection.
            serviceClient.connect()

            // use closes the client once the check ends, whether it returns or throws.
            serviceClient.use {
                ctx.ops.info { "Checking $workflowName health" }
                // Each of the two waits can take up to 5000 ms, so one workflow check can block
                // for about 10 seconds.
                it.waitForConnection().get(HEALTH_CHECK_TIMEOUT, TimeUnit.MILLISECONDS)
                val pingResponse = (it as ENMServiceClient<*>).pingServer().get(HEALTH_CHECK_TIMEOUT, TimeUnit.MILLISECONDS)
                ctx.ops.info { "Received $pingResponse" }

                pingResponse != null
            }

        } catch (timeout: TimeoutException) {
            ctx.ops.error { "Timeout while attempting to check the health of the Identity Manager service" }
            false
        } catch (executionException: ExecutionException) {
            ctx.ops.error { "Identity Manager did not recognise the request" }
            false
        }
    }

    /**
     * Selects the client by workflow type. Both clients target serviceAddress on the listener's
     * port and use that listener's Netty settings.
     */
    private fun managedServiceClient(svcType: ConfigFileServiceType, serviceAddress: InetAddress, deplConf: RuntimeSocketConfig): NSNettyClient? {
        return when(svcType) {
            ConfigFileServiceType.ISSUANCE -> {
                IdentityManagerServiceClient(
                    InetSocketAddress(serviceAddress, deplConf.port().toInt()), deplConf.nsNetty(),
                    ctx
                )
            }
            ConfigFileServiceType.REVOCATION -> {
                RevocationServiceDirectClient(
                    InetSocketAddress(serviceAddress, deplConf.port().toInt()), deplConf.nsNetty(),
                    ctx
                )
            }
            else -> return null
        }
    }

    companion object {
        /**
         * Timeout in milliseconds for each step of the health check.
         */
        private const val HEALTH_CHECK_TIMEOUT = 5000L // 5 seconds
    }

}
