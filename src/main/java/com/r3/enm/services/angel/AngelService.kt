/*
 * Runs the angel process as an ENMService: start optionally serves a web API, connects a client to
 * the zone service and, once connected, launches a Workflow for the managed service type. Each
 * resource it creates is added to closeActions as it is made, so teardown is left to the base
 * class. A single-thread executor blocks on a one-count latch that the first close action added in
 * start releases.
 */
package com.r3.enm.services.angel

import com.r3.corda.networkmanage.common.ENMService
import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.runtime.RuntimeSSLConfig
import com.r3.enm.nsconfig.runtime.RuntimeTrustRootConfig
import com.r3.enm.nsutils.nsNetty
import com.r3.enm.nswebservice.NetworkManagementWebServer
import com.r3.enm.services.angel.webservice.AngelWebService
import com.r3.enm.services.angel.workflow.Workflow
import com.r3.enm.servicesapi.zone.ManagedServiceType
import com.r3.enm.servicesclients.zone.ZoneServiceClient
import com.r3.libs.obfuscator.ObfuscationOptions
import net.corda.core.schemas.MappedSchema
import net.corda.core.utilities.NetworkHostAndPort
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class AngelService(
        private val managedService: ManagedServiceType,
        private val jarName: String,
        private val webServiceHost: String,
        private val webServicePort: Int?,
        zoneServiceHost: String,
        zoneServicePort: Int,
        private val authToken: String,
        private val pollingTime: Long,
        private val trustRootConfig: RuntimeTrustRootConfig?,
        private val configContext: ConfigContext,
        private val obfuscationOptions: ObfuscationOptions,
        sslConfig: RuntimeSSLConfig?,
        private val networkParametersFile: String?,
        _ctx: LoggingContext
) : ENMService("Angel Service", _ctx) {
    companion object {
        /**
         * Passed to the connection future's get together with TimeUnit.SECONDS, so it is read as
         * seconds.
         */
        private const val CLIENT_TIMEOUT = 10_000L
    }

    override val schemas: Set<MappedSchema> = emptySet()

    override val ctx: LoggingContext = _ctx.subContext("Angel Service")

    /**
     * Count of one; the executor thread waits on it until the close action added in start counts
     * it down.
     */
    private val shutdownListener = CountDownLatch(1)
    /**
     * Built at construction but not connected until startWorkflow; the web service receives this
     * same instance before that connect call.
     */
    private var zoneServiceClient = ZoneServiceClient(
            InetSocketAddress(zoneServiceHost, zoneServicePort),
            SocketConfig(false, true, sslConfig?.nsNetty()),
            NSNettyLogWrapper(ctx, "Zone Client")
    )
    /**
     * Assigned only after the zone connection is confirmed; if waitForConnection yields false it
     * stays unset.
     */
    private lateinit var workFlow: Workflow

    override fun start() {
        closeActions += {
            shutdownListener.countDown()
        }
        closeActions += zoneServiceClient::close
        // A null port skips the web service; otherwise it starts before the workflow, so it is
        // already serving while the zone connection is being made.
        webServicePort?.let {
            ctx.ops.info { "WebService port is provided, starting webservice" }
            runAngelWebservice(configContext, it)
        }
        startWorkflow()
        initialiseShutdownListener()
    }

    private fun startWorkflow() {
        // connect() is called, then its connection future is awaited; only a true result starts
        // the workflow, otherwise nothing more starts.
        zoneServiceClient.apply { connect() }.let { client ->
            if (client.waitForConnection().get(CLIENT_TIMEOUT, TimeUnit.SECONDS)) {
                ctx.withLoggers(consoleLogger, opsLogger).forEach { it.info { "Successfully started Angel Service with managed service type: ${managedService.serviceName}, starting workflow" } }
                val workflow = Workflow(managedService, jarName, zoneServiceClient, authToken, pollingTime, trustRootConfig, configContext, obfuscationOptions, networkParametersFile, ctx)
                // Registered before start(), so a close action exists even if starting throws.
                closeActions += workflow::close
                workflow.start()
                workFlow = workflow
            }
        }
    }

    private fun initialiseShutdownListener() {
        val service = Executors.newSingleThreadScheduledExecutor()
        // Occupies the pool thread until the latch opens; shutdown() lets running tasks finish, so
        // the latch must be released for this thread to end.
        service.submit(Runnable { shutdownListener.await() })
        closeActions += { service.shutdown() }
    }

    private fun runAngelWebservice(configContext: ConfigContext, port: Int) {
        val webService = AngelWebService(managedService, jarName, zoneServiceClient, configContext, trustRootConfig, obfuscationOptions, networkParametersFile)
        closeActions += webService::close
        NetworkManagementWebServer(NetworkHostAndPort(webServiceHost, port), ctx, webService).apply {
            start()
            closeActions += this::close
        }
    }
}
