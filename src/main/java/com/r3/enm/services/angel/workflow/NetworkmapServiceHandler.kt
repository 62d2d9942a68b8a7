package com.r3.enm.services.angel.workflow

import com.r3.enm.core.sockets.handlers.PingResponse
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.ConfigParsingException
import com.r3.enm.nsconfig.runtime.RuntimeTrustRootConfig
import com.r3.enm.nsconfig.user.UserNetworkMapConfig
import com.r3.enm.nsutils.nsNetty
import com.r3.enm.servicesapi.zone.ManagedServiceType
import com.r3.enm.servicesclients.networkmap.NetworkMapServiceClient
import com.r3.enm.servicesclients.ping.ENMServiceClient
import com.r3.libs.obfuscator.ObfuscationOptions
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class NetworkmapServiceHandler(
    jarName: String,
    private val ctx: LoggingContext,
    private val trustRoot: RuntimeTrustRootConfig,
    private val obfuscationOptions: ObfuscationOptions,
    private val networkParametersFile: String?,
    val context: ConfigContext
) : ManagedServiceHandler(ManagedServiceType.NETWORK_MAP, jarName, ctx, context, obfuscationOptions) {

    /**
     * Each entry carries flag and value as one string. An unset seed or passphrase still leaves an
     * empty-string entry in the list.
     */
    override fun startupArgs(): List<String> {
        return listOf(
            "--network-truststore ${trustRoot.location}",
            "--truststore-password ${trustRoot.password}",
            "--root-alias ${trustRoot.rootAlias}",
            "--network-parameters ${networkParametersFile ?: NET_PARAMS}",
            "${obfuscationOptions.cliSeed?.let { "--config-obfuscation-seed $it" } ?: ""}",
            "${obfuscationOptions.cliPassphrase?.let { "--config-obfuscation-passphrase $it" } ?: ""}",
            ManagedServiceHandler.buildWorkingDirStartupArg(context)
        )
    }

    override fun isServiceHealthy(): Boolean {
        val healthReport = mutableMapOf<String, Boolean>()

        val nmConfig = try {
            val managedService = this.managedService
            // A config of any other type throws ClassCastException, which the catch below does not
            // handle.
            val serviceConfig = this.readServiceConfig(managedService) as UserNetworkMapConfig

            // Validation errors mark Configuration unhealthy and skip the listener check.
            if (serviceConfig.validate(context = context).isEmpty()) {
                serviceConfig.toDefaultRuntimeConfig(context = context)
            } else {
                healthReport["Configuration"] = false
                null
            }
        } catch (e: ConfigParsingException) {
            ctx.ops.report(e.copyWithPrefixAndSuffix(ctx.ops.buildPrefix()))
            ctx.ops.error { "Missing or invalid Network Map service configuration" }
            healthReport["Configuration"] = false
            null
        }

        // Check requested services
        nmConfig?.run {

            // Build address of the service from host provided in the config and port from its ENM listener
            val host = InetAddress.getByName(address().host).run { if (isAnyLocalAddress) InetAddress.getLocalHost() else this }
            val theirListener = enmListener
            // A wildcard address in the config is swapped for the local host before connecting.
            val serviceClient = NetworkMapServiceClient(
                // Connect on the host and port provided in the config
                InetSocketAddress(host, theirListener.port().toInt()),

                // Use same security as theirs
                theirListener.nsNetty(),
                ctx)

            ctx.ops.info { "Network Map service is configured with ENM listener on port ${theirListener.port()}" }
            healthReport["ENMListener"] = healthCheck(serviceClient)
        }

        healthReport.forEach { (name, status) ->
            ctx.ops.info { "Network Map service: $name is healthy: $status" }
        }

        // Each path that reaches here stores exactly one entry, so reduce never sees an empty map;
        // one false entry makes the whole result false.
        return healthReport.values.reduce { acc, next -> acc && next }
    }

    fun areNetworkParametersSet(): Boolean {
        // The file the workflow writes and the Network Map is pointed at, under the working
        // directory.
        val path = context.resolve(networkParametersFile ?: NET_PARAMS)
        return Files.exists(path)
    }

    /**
     * Attempts to connect to the ENM listener of the Network Map service.
     *
     * @return True if connection succeeds and the service responds to a ping
     */
    private fun healthCheck(serviceClient: NetworkMapServiceClient): Boolean {
        return try {
            serviceClient.connect()

            // use closes the client whether the checks return or throw.
            serviceClient.use {
                ctx.ops.info { "Checking enm listener health" }
                // Each wait is capped at NM_TIMEOUT, so a full check takes at most 2 × 4000 = 8000
                // ms.
                it.waitForConnection().get(NM_TIMEOUT, TimeUnit.MILLISECONDS)
                // A null ping response counts as unhealthy. Exceptions other than the two caught
                // below propagate.
                val pingResponse: PingResponse<*>? = (it as ENMServiceClient<*>).pingServer().get(NM_TIMEOUT, TimeUnit.MILLISECONDS)
                ctx.ops.info { "Received $pingResponse" }
                pingResponse != null
            }
        } catch (e: TimeoutException) {
            ctx.ops.error { "Timeout while attempting to check the health of the managed service" }
            false
        } catch (e: ExecutionException) {
            // We land in here when there's no Network Map service but a different service was
            // deployed on the port belonging to the Network Map services.
            ctx.ops.error { "Network Map service did not recognise the request" }
            false
        }
    }

    companion object {
        /**
         * Milliseconds, as passed with TimeUnit.MILLISECONDS.
         */
        const val NM_TIMEOUT = 4000L
        const val NET_PARAMS = "network-parameters.conf"
    }
}
