/*
 * Fetches the latest unsigned network parameters from the network map service, then signs and
 * persists them, either through an interactive console menu or headlessly. Each path opens a
 * short-lived remote repository, reads the unsigned data and passes it to one
 * NetworkParametersSigner. That signer is built on first use, from the key signer or else the
 * non-CA plugin, and then reused. A delayed plugin signature arrives as SigningDelayedException,
 * and its request ID can later be polled for status.
 */
package com.r3.enm.services.signer.process

import com.r3.corda.networkmanage.common.LoggingRenderer
import com.r3.corda.networkmanage.common.Menu
import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.common.signer.Signer
import com.r3.corda.networkmanage.common.signer.SigningDelayedException
import com.r3.corda.networkmanage.common.signer.networkparameters.DefaultNetworkParametersSigner
import com.r3.corda.networkmanage.common.signer.networkparameters.NetworkParametersSigner
import com.r3.corda.networkmanage.common.signer.networkparameters.PluginNetworkParametersSigner
import com.r3.corda.networkmanage.signer.process.SigningTask
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsrepository.remote.RemoteDirectNetworkMapRepository
import com.r3.enm.nsrepository.remote.RemoteNetworkMapRepository
import com.r3.enm.servicesapi.networkmap.payload.UnsignedNetworkParametersData
import com.r3.enm.signingpluginapi.nonca.NetworkParametersResponse
import com.r3.enm.signingpluginapi.nonca.NonCASigningPlugin

/**
 * Either signer or nonCASigningPlugin must be non-null, and the signer wins when both are set. The
 * constructor is private, so instances come only from make, which narrows ctx to a sub-context
 * named after this task.
 */
class NetworkParametersSigningTask private constructor(signer: Signer?,
                                                       private val remoteService: RuntimeRemoteENMServiceConfig,
                                                       private val nonCASigningPlugin: NonCASigningPlugin?,
                                                       override val ctx: LoggingContext) :
        SigningTask(signer, ctx) {

    companion object {
        /**
         * @param signer Private key to sign certificate. If null plugin must be not null
         * @param networkMapService network services to retrieve what has to be signed
         * @param ctx logging context
         * @param nonCASigningPlugin non CA signing plugin
         */
        fun make(signer: Signer?,
                 nonCASigningPlugin: NonCASigningPlugin?,
                 networkMapService: RuntimeRemoteENMServiceConfig,
                 ctx: LoggingContext): NetworkParametersSigningTask = NetworkParametersSigningTask(signer, networkMapService, nonCASigningPlugin, ctx.subContext(
                "NetworkParametersSigningTask"
        ))
    }

    /**
     * Set lazily by networkParametersSigner and never reset, so the first call fixes the
     * signer-or-plugin choice.
     */
    private var netParamsSigner: NetworkParametersSigner? = null

    /**
     * Builds a new repository on each call, and callers wrap it in use so it is closed when their
     * block ends.
     */
    fun makeRepository(withTimeout: Boolean): RemoteNetworkMapRepository<*> {
        return RemoteDirectNetworkMapRepository(
                remoteService,
                ctx,
                withTimeout)
    }

    override fun run(renderer: Renderer) {
        return run(renderer, false)
    }

    override fun runHeadless(renderer: Renderer) {
        return run(renderer, true)
    }

    /**
     * Headless runs sign at once with no prompts; interactive runs show a menu and pass false down
     * as the headless flag.
     */
    private fun run(renderer: Renderer, headless: Boolean) {
        if (headless) {
            fetchAndSign(renderer, headless)
        } else {
            displaySigningMenu(renderer, headless)
        }
    }

    private fun displaySigningMenu(renderer: Renderer, withTimeout: Boolean) {
        Menu(renderer).addItem("1", "Sign and persist Network Parameters", { fetchAndSign(renderer, withTimeout) })
                .addItem("2", "Check an existing request via an ID", { checkExistingSigningRequest(renderer) })
                .setExitOption("3", "Exit")
                .showMenu()
    }

    private fun fetchAndSign(renderer: Renderer, headless: Boolean) {
        renderer.printLine("Fetching network parameters data from network map service")
        // Interactive runs open this repository with a timeout and headless runs without one; it
        // stays open while the confirmation menu runs and is closed on exit, including on
        // exceptions.
        makeRepository(!headless).use { networkMapRepository ->
            val networkParametersData: UnsignedNetworkParametersData? = networkMapRepository.getLatestUnsignedNetworkParameters()
            if (networkParametersData != null) {
                try {
                    if (!headless) {
                        displayConfirmationMenu(renderer, networkParametersData, headless)
                    } else {
                        sign(networkParametersData, headless, renderer)
                    }
                } catch (e: SigningDelayedException) {
                    renderer.printLine("Signing hasn't finished yet, " +
                            "please check back later with the following id: ${e.requestId}")
                }
            } else {
                renderer.printLine("There are no unsigned network parameters to sign")
            }
        }
    }

    private fun displayConfirmationMenu(renderer: Renderer, networkParameters: UnsignedNetworkParametersData, headless: Boolean) {
        // If an update is attached, it is printed after the parameters; otherwise only the hash is
        // printed.
        val s = if (networkParameters.parametersUpdate != null) "parameter update" else "initial set of parameters"
        renderer.printLine("\nDo you want to sign the following $s:")
        renderer.printLine(networkParameters.networkParameters.toString())
        renderer.printLine(networkParameters.parametersUpdate?.toString() ?: "Hash=${networkParameters.hash}")
        Menu(renderer).withExceptionHandler({ processError(it, renderer) })
                .addItem("Y", "Yes", { sign(networkParameters, headless, renderer) }, true)
                .setExitOption("N", "No")
                .showMenu()
    }

    /**
     * The success line prints only if signAndPersist returns; a delayed or failed signature skips
     * it and propagates.
     */
    private fun sign(networkParameters: UnsignedNetworkParametersData, headless: Boolean, renderer: Renderer) {
        val paramsSigner = networkParametersSigner()
        renderer.printLine("Signing network parameters")
        paramsSigner.signAndPersist(networkParameters, headless, renderer)
        renderer.printLine("Successfully signed and persisted network parameters")
    }

    /**
     * @param networkParametersHash hash expected to match the latest unsigned network parameters
     */
    fun sign(networkParametersHash: String) {
        makeRepository(true).use { repository ->
            val unsignedData = repository.getLatestUnsignedNetworkParameters()
            // Guards against the parameters changing between fetch and sign: a caller holding hash
            // A, while the latest unsigned set now has hash B, gets the concurrent-change error
            // instead of signing B.
            if (unsignedData == null || unsignedData.hash != networkParametersHash) {
                throw RPCContentException("There are no unsigned parameters with $networkParametersHash hash. " +
                        "They may be already signed. Please fetch again network parameters to be signed and try again.", AdminRpcErrors.SIGNER_SIGNABLE_MATERIAL_CONCURRENT_CHANGE)
            }
            // Signs as headless, so nothing is confirmed, and output goes to the logging context.
            sign(unsignedData, true, LoggingRenderer(ctx))
        }
    }

    fun getRequestStatus(requestId: String): NetworkParametersResponse? {
        return makeRepository(true).use {
            networkParametersSigner().getRequestStatus(requestId)
        }
    }


    private fun checkExistingSigningRequest(renderer: Renderer) {
        val id = renderer.readInput("Please enter the request ID you would like to track: ")
        // Only a null read is rejected; any other string, even an empty one, is looked up as is.
        if (id == null) {
            renderer.printError("Invalid ID")
            return
        }
        val netParamSigner = networkParametersSigner()
        val requestStatus = netParamSigner.getRequestStatus(id)
        if (requestStatus == null) {
            renderer.printError("Could not find status for request with id: $id " +
                    "please note that request status tracking is not supported " +
                    "when using the default signing without plugins.")
        } else {
            renderer.printLine("Status for request with id $id: ")
            renderer.printLine(requestStatus.status.toString())
        }
    }

    private fun networkParametersSigner(): NetworkParametersSigner {
        // Both concrete signers get a factory that opens a fresh repository without timeout
        // whenever they need one.
        if (signer != null) {
            if (netParamsSigner == null) {
                netParamsSigner = DefaultNetworkParametersSigner({ makeRepository(false) }, signer, ctx)
            }
            return netParamsSigner!!
        }
        // Reached only when no signer was given, so a missing plugin leaves nothing to sign with.
        if (nonCASigningPlugin == null) {
            throw IllegalStateException("Either plugin or signer must be present")
        }

        if (netParamsSigner == null) {
            netParamsSigner = PluginNetworkParametersSigner({ makeRepository(false) }, nonCASigningPlugin, ctx)
        }
        return netParamsSigner!!
    }

}
