/*
 * Signs the network map either interactively through a menu or headlessly through a socket client
 * to the network map service. Interactive signing reads the latest unsigned map from a remote
 * repository and passes it to a NetworkMapSigner, built once per task around the given Signer or
 * else the plugin. Headless signing connects the lazily created client, takes a lock shared by all
 * instances and fires one asynchronous retrieval. The lock is freed on a later attempt once that
 * promise is done or the lock timeout has passed. The RPC entry point signs only if the caller's
 * hash still matches the current unsigned map.
 */
package com.r3.enm.services.signer.process

import com.r3.corda.networkmanage.common.LoggingRenderer
import com.r3.corda.networkmanage.common.Menu
import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.common.signer.Signer
import com.r3.corda.networkmanage.common.signer.SigningDelayedException
import com.r3.corda.networkmanage.common.signer.networkmap.DefaultNetworkMapSigner
import com.r3.corda.networkmanage.common.signer.networkmap.NetworkMapSigner
import com.r3.corda.networkmanage.common.signer.networkmap.PluginNetworkMapSigner
import com.r3.corda.networkmanage.signer.process.SigningTask
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.sockets.client.NSSocketMessagePromise
import com.r3.enm.corewrapper.sockets.DEFAULT_TIMEOUT
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketNotConnectedException
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketTimeoutException
import com.r3.enm.logging.ILoggingContextWrapper
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsrepository.remote.AsyncRemoteDirectNetworkMapRepository
import com.r3.enm.nsrepository.remote.RemoteDirectNetworkMapRepository
import com.r3.enm.nsrepository.remote.RemoteNetworkMapRepository
import com.r3.enm.nsutils.nsNetty
import com.r3.enm.services.signer.protocol.client.SigningNetworkMapProtocolClientDispatcher
import com.r3.enm.servicesapi.networkmap.handlers.LatestUnsignedNetworkMapResponseMessage
import com.r3.enm.servicesapi.networkmap.payload.NetworkMapsData
import com.r3.enm.servicesclients.networkmap.NetworkMapServiceClient
import com.r3.enm.signingpluginapi.nonca.NetworkMapResponse
import com.r3.enm.signingpluginapi.nonca.NonCASigningPlugin
import net.corda.core.serialization.serialize
import java.time.Duration
import java.time.Instant
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

@Suppress("LongParameterList")
open class NetworkMapSigningTask(
        signer: Signer?,
        private val remoteService: RuntimeRemoteENMServiceConfig,
        private val nonCASigningPlugin: NonCASigningPlugin?,
        override val ctx: LoggingContext) : SigningTask(signer, ctx) {
    companion object {
        /**
         * This state lives in the companion, so every task instance shares one lock and one
         * pending request. The synchronized methods and lock all use the Companion monitor.
         */
        private var signingInProgress = AtomicBoolean(false)
        private var signingPromise: NSSocketMessagePromise<LatestUnsignedNetworkMapResponseMessage>? = null
        private var startTime: Instant? = null
        /**
         * Lock timeout in milliseconds. A request may override it, and unlock restores the
         * default.
         */
        private var lockTimeout = AtomicLong(DEFAULT_TIMEOUT.toMillis())

        // Releases the lock when the pending request has completed or has run past the lock timeout
        @Synchronized
        private fun canProceedToSign(opsLogger: ILoggingContextWrapper): Boolean {
            signingPromise?.let {
                if (it.isDone) {
                    unlock()
                }
            }
            startTime?.let {
                // For example, with a lockTimeout of 30000 and a start 31 s ago, 31000 >= 30000,
                // so the pending request is cancelled and the lock is cleared even though the
                // promise never finished.
                if (Duration.between(it, Instant.now()).toMillis() >= lockTimeout.get()) {
                    opsLogger.warn("Network Map signing took a long time to finish. Discarding progress")
                    signingPromise?.cancel(true)
                    unlock()
                }
            }
            // True only when neither check above left a request in progress.
            return !signingInProgress.get()
        }

        @Synchronized
        private fun unlock() {
            signingPromise = null
            startTime = null
            // Resetting the timeout stops one request's custom timeout from carrying over to the
            // next.
            lockTimeout.set(DEFAULT_TIMEOUT.toMillis())
            signingInProgress.set(false)
        }

        fun make(signer: Signer?, nonCASigningPlugin: NonCASigningPlugin?, networkMapService: RuntimeRemoteENMServiceConfig, ctx: LoggingContext) = NetworkMapSigningTask(signer, networkMapService, nonCASigningPlugin, ctx.subContext("NetworkMapSigningTask"))
    }

    private var netMapSigner: NetworkMapSigner? = null
    private var client: NetworkMapServiceClient? = null

    /**
     * If the lock is free, this records the start time, applies any timeout override and stores
     * the retrieval promise. It returns at once without waiting for the response. If the lock is
     * held, it only logs.
     */
    protected fun lock(client: NetworkMapServiceClient, timeout: Long?, context: ILoggingContextWrapper){
        synchronized(Companion) {
            if (canProceedToSign(context)) {
                signingInProgress.set(true)
                startTime = Instant.now()
                timeout?.let {
                    lockTimeout.set(it)
                }
                context.info("Requesting latest unsigned network map...")
                signingPromise = client.latestUnsignedNetworkMapRetrieval()
                return
            }

            context.info("The previous request to sign Network Map is still in progress")
        }
    }
    /**
     * The async repository reuses this task's cached socket client, while the direct repository is
     * built without one.
     */
    fun makeRepository(withTimeout : Boolean = false, asyncRepository : Boolean = false): RemoteNetworkMapRepository<*> = if (asyncRepository) AsyncRemoteDirectNetworkMapRepository(remoteService, ctx, withTimeout, makeClient()) else RemoteDirectNetworkMapRepository(remoteService, ctx, withTimeout)

    /**
     * The client is created and connected once per task, then reused. Its dispatcher gets a signer
     * built with the async repository.
     */
    private fun makeClient(): NetworkMapServiceClient {
        if (client == null) {
            val socketConfig = SocketConfig(remoteService.verbose(), true, remoteService.ssl?.nsNetty(), remoteService.timeout())
            // Because getSigner caches its first result, a client created before any other signer
            // request fixes netMapSigner to use the async repository.
            val dispatcher = SigningNetworkMapProtocolClientDispatcher(ctx, getSigner(true))
            client = NetworkMapServiceClient(
                    remoteService.address,
                    socketConfig,
                    ctx,
                    dispatcher).apply { connect() }
        }
        return client!!
    }

    /**
     * The interactive run shows the menu, with repository timeouts enabled.
     */
    override fun run(renderer: Renderer) = run(renderer, true)

    /**
     * The headless run skips the menu and sends the asynchronous retrieval.
     */
    override fun runHeadless(renderer: Renderer) = run(renderer, false)

    private fun displaySigningMenu(renderer: Renderer, withTimeout: Boolean) {
        Menu(renderer)
                .addItem("1", "Sign and persist Network Map", { fetchAndSign(renderer, withTimeout) })
                .addItem("2", "Check an existing request via an ID", { checkExistingSigningRequest(renderer) })
                .setExitOption("3", "Exit")
                .showMenu()
    }

    private fun fetchAndSign(renderer: Renderer, withTimeout: Boolean) {
        renderer.printLine("Fetching network map data from network map service")
        // use closes the repository even if fetching or signing throws. A map without a public
        // network map counts as nothing to sign.
        makeRepository(withTimeout).use { networkMapRepository ->
            val networkMapsToSign = networkMapRepository.getLatestUnsignedNetworkMap()
            if (networkMapsToSign?.publicNetworkMap != null) {
                // Called as headless and not RPC, so a delayed signing is only printed.
                sign(networkMapsToSign, true, renderer, false)
            } else {
                renderer.printLine("There is no unsigned network map to sign")
            }
        }
    }

    private fun initiateSigning() {
        val client = makeClient()
        val timeout = client.config.timeout
        try {
            // A null configured timeout falls back to DEFAULT_TIMEOUT. A connection not ready in
            // time becomes NetworkServicesSocketNotConnectedException, which
            // ManualSigningProcessImpl reports as a suspended task.
            client.waitForConnection().
                    get(timeout ?: DEFAULT_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            throw NetworkServicesSocketNotConnectedException("", e)
        }
        try {
            lock(client, remoteService.timeout.data, opsLogger)
        }catch (e : TimeoutException){
            ctx.ops.error("Connection timeout: ${e.message ?: "---"}")
            throw NetworkServicesSocketTimeoutException("Connection timeout when communicating with the counter party: ${e.message ?: "---"}")
        }
    }

    private fun checkExistingSigningRequest(renderer: Renderer){
        val id = renderer.readInput("Please enter the request ID you would like to track: ")
        // A null input is treated as an invalid ID. A null status means the signer has nothing
        // recorded for that ID.
        if (id != null) {
            val networkMapSigner = getSigner()
            networkMapSigner.getRequestStatus(id).let {
                if (it == null) {
                    renderer.printError("Could not find status for request with id: $id "+
                            "please note that request status tracking is not supported "+
                            "when using the default signing without plugins.")
                } else {
                    renderer.printLine("Status for request with id $id: ")
                    renderer.printLine(it.status.toString())
                }
            }
        } else {
            renderer.printError("Invalid ID")
        }
    }

    private fun run(renderer: Renderer, withTimeout: Boolean) {
        if(withTimeout)
            displaySigningMenu(renderer, withTimeout)
        else
            initiateSigning()
    }

    /**
     * A SigningDelayedException gives the request ID to track later. It is rethrown only for RPC
     * callers, so interactive use just prints it.
     */
    private fun sign(networkMapsData: NetworkMapsData, headless: Boolean, renderer: Renderer, isRpc: Boolean) {
        val networkMapSigner = getSigner()
        renderer.printLine("Signing network map data")
        try {
            networkMapSigner.signAndPersist(networkMapsData, headless, renderer)
            renderer.printLine("Successfully signed and persisted network maps")
        } catch (e: SigningDelayedException){
             renderer.printLine("Network Map signing hasn't finished yet, please check back later with the following id: ${e.requestId}")
            if(isRpc){
                throw e
            }
        }
    }

    fun sign(networkMapHash: String){
        makeRepository(withTimeout = true).use {
            val unsignedNetworkMap = it.getLatestUnsignedNetworkMap()
            // The public network map is serialized and hashed. A missing map yields null, which
            // never equals the caller's hash.
            val publicNetworkMap = unsignedNetworkMap?.publicNetworkMap?.serialize()?.hash
            // Any mismatch, including no unsigned map at all, means the map changed or was signed
            // since the caller fetched it. In that case the method throws before signing.
            if(publicNetworkMap?.toString()!=networkMapHash){
                throw RPCContentException("There is no unsigned network map with $networkMapHash hash. It may be already signed. Please " +
                        "fetch again network map to be signed and try again.", AdminRpcErrors.SIGNER_SIGNABLE_MATERIAL_CONCURRENT_CHANGE)
            }
            // This line is reached only when the hash matched, so the map is present here.
            sign(unsignedNetworkMap!!, true, LoggingRenderer(ctx), true)
        }
    }

    fun getRequestStatus(requestId: String): NetworkMapResponse? = getSigner().getRequestStatus(requestId)

    /**
     * Signer takes precedence over the plugin. Whichever signer is built first is cached in
     * netMapSigner, so asyncRepository only matters on the first call. The plugin variant always
     * uses the direct repository.
     */
    private fun getSigner(asyncRepository : Boolean = false) =
            signer?.let {
                if(netMapSigner == null)
                    netMapSigner = DefaultNetworkMapSigner({makeRepository(false, asyncRepository) }, it, ctx)
                netMapSigner!!
            } ?: nonCASigningPlugin?.let {
                if(netMapSigner == null)
                    netMapSigner = PluginNetworkMapSigner({makeRepository(false, false) }, it, ctx)
                netMapSigner!!
            } ?: throw IllegalStateException("Either plugin or signer must be present")
}
