package com.r3.corda.networkmanage.common.signer.networkmap

import com.r3.corda.networkmanage.common.LoggingRenderer
import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.common.signer.SigningDelayedException
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsrepository.NetworkMapRepository
import com.r3.enm.nsrepository.exception.RepositoryException
import com.r3.enm.servicesapi.networkmap.payload.NetworkMapsData
import com.r3.enm.signingpluginapi.common.SigningServicePluginTerminalException
import com.r3.enm.signingpluginapi.common.SigningStatus
import com.r3.enm.signingpluginapi.nonca.NetworkMapResponse
import java.util.concurrent.ConcurrentHashMap
import net.corda.core.internal.DigitalSignatureWithCert
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.serialization.serialize
import net.corda.nodeapi.internal.network.NetworkMap

/**
 * This class signs network maps and persists them.
 *
 * @property networkMapRepository used to store signed network map objects.
 */
@Suppress("SpreadOperator")
abstract class NetworkMapSigner(
        protected val networkMapRepository: () -> NetworkMapRepository,
        ctx_ : LoggingContext) : ENMLoggable {

    override val ctx = ctx_.subContext("NetworkMapSigner")
    /**
     * Keyed by plugin request id and filled only on a PENDING response; this class only adds
     * entries and never removes them.
     */
    protected val asyncRequests = ConcurrentHashMap<String, NetworkMap>()

    /**
     * Sign and persist the provided [NetworkMap] objects.
     * @param networkMapsData the network map data; its public network map is signed and persisted.
     * @param headless if false, ask for the passphrase via streams
     * @param renderer the renderer used to sign request data
     */
    fun signAndPersist(networkMapsData: NetworkMapsData, headless: Boolean = true, renderer: Renderer = LoggingRenderer(ctx)) {
        // Only RepositoryException is caught and logged. SigningDelayedException, the terminal
        // plugin exception, IllegalStateException and the IllegalArgumentException for a missing
        // public map all reach the caller.
        try {
            networkMapsData.publicNetworkMap?.let {
                // No networkId is passed, so this map is signed and stored as the public one.
                signAndPersist(it, headless, renderer)
            } ?: throw IllegalArgumentException("The public network map cannot be null")
        } catch (e: RepositoryException) {
            opsLogger.error("Repository error: ${e.message}", e)
        }
    }

    /**
     * Persists the provided serialized networkMap along with the signature, the signer certificate and the parents certificate chain.
     * @param signedNetMap the signing response holding the signature data.
     * @param networkMap the NetworkMap object to persist.
     * @param networkId the networkId to partition the networkMaps. If `null` the network map is the public one.
     */
    @Suppress("MagicNumber")
    protected fun persist(signedNetMap: NetworkMapResponse, networkMap: NetworkMap, networkId: String? = null) {
        val signingData = signedNetMap.nmSigningData
        val printableNetworkId = networkId ?: "Public Network"
        if (signingData != null) {
            // The map is serialized again here. The stored signature matches only if this produces
            // the same bytes the signer signed.
            val serializedNetworkMap = networkMap.serialize()
            val signedData = SignedDataWithCert(
                    serializedNetworkMap,
                    DigitalSignatureWithCert(
                            signingData.signerCertificate,
                            signingData.parentCertsChain,
                            signingData.signature)
            )
            networkMapRepository().use { it.saveNewNetworkMap(networkId, signedData, null) }
            opsLogger.info("Persisting new network map for network '$printableNetworkId' : $this")
        } else {
            // Reached only when persist is called directly, because checkRequestStatus throws
            // earlier if COMPLETED arrives without signing data.
            opsLogger.error { "Could not persist network map for network '$printableNetworkId', no signing data was provided." }
        }

    }

    /**
     * Signs and persists the [NetworkMap] related to the provided networkId. If networkId is null the network map is treated as the public one.
     * @param networkMap the network map to sign and persist.
     * @param headless if false, ask for the passphrase via streams.
     * @param networkId the network id of the network the provided [NetworkMap] object is related to. If null the this is considered to be a Public NetworkMap file.
     * @param renderer the renderer used to sign request data
     */
    @Throws(SigningDelayedException::class, SigningServicePluginTerminalException::class, IllegalStateException::class)
    protected fun signAndPersist(networkMap: NetworkMap, headless: Boolean, renderer: Renderer, networkId: String? = null) {
        val signedNetMap = sign(networkMap, headless, renderer, networkId)
        // This must run before persist. On PENDING, FAILED or missing data it throws, so no
        // unsigned or incomplete map is saved.
        checkRequestStatus(networkMap, signedNetMap)
        persist(signedNetMap, networkMap, networkId)
    }

    /**
     * Check the response status of the request and act based on it.
     * @param networkMap the related network map
     * @param networkMapResponse the plugin signing service response
     */
    @Throws(SigningDelayedException::class, SigningServicePluginTerminalException::class, IllegalStateException::class)
    private fun checkRequestStatus(networkMap: NetworkMap, networkMapResponse: NetworkMapResponse) {
        val signedData = networkMapResponse.nmSigningData
        val requestId = networkMapResponse.requestId
        // Branch order matters. COMPLETED needs signing data, and PENDING without a request id
        // falls through to the terminal branch because it cannot be tracked.
        when {
            networkMapResponse.status == SigningStatus.COMPLETED && signedData != null -> {
                ctx.withLoggers(opsLogger, auditLogger).forEach {
                    it.info("Signed new Network Map: $signedData")
                }
            }
            networkMapResponse.status == SigningStatus.COMPLETED && signedData == null -> {
                ctx.withLoggers(opsLogger, auditLogger).forEach {
                    it.info("Signing returned COMPLETED status but the attached Network Map signing data is null.")
                }
                // This is logged at info level to both loggers and then raised as
                // IllegalStateException, not as the terminal plugin exception.
                throw IllegalStateException("Signed Network Map data is null.")
            }
            networkMapResponse.status == SigningStatus.PENDING && requestId != null -> {
                ctx.withLoggers(opsLogger, auditLogger).forEach {
                    it.info("Network Map " +
                            "has not been signed yet, id for checking the status: $requestId. " +
                            "Scheduling periodic status check and not persisting until it has been finished.")
                }
                // The map is stored before throwing so it can still be found by request id when
                // the delayed signing finishes.
                asyncRequests[requestId] = networkMap
                throw SigningDelayedException("Network Map signing hasn't finished yet", requestId)
            }
            else -> {
                ctx.withLoggers(opsLogger, auditLogger).forEach {
                    it.error("New Network Map could not be signed, plugin responded with either FAILED status or didn't return a request id to track.")
                }
                // This covers FAILED, PENDING without a request id, and any other status value.
                throw SigningServicePluginTerminalException("Network Map plugin responded with either FAILED status or didn't return a request id to track.")
            }
        }
    }

    /**
     * Returns a signed network map object
     */
    protected abstract fun sign(networkMap: NetworkMap, headless: Boolean, renderer: Renderer, networkId: String? = null) : NetworkMapResponse

    /**
     * Returns the request status, the signed [NetworkMap] data and the signing request id related to the [requestId]
     */
    abstract fun getRequestStatus(requestId: String): NetworkMapResponse?

}
