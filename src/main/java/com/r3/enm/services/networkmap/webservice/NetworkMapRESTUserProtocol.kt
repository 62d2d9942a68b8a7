package com.r3.enm.services.networkmap.webservice

import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nswebservice.ENMRestHandler
import com.r3.enm.services.networkmap.webservice.storagewrappers.NetworkMapStorageWrapper
import com.r3.enm.services.networkmap.webservice.storagewrappers.NodeInfoStorageWrapper

import javax.json.Json
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import net.corda.core.crypto.SecureHash

/**
 * Exposes network map related information as JSON.
 */
@Path(NetworkMapRESTUserProtocol.NETWORK_MAP_USER_PATH)
class NetworkMapRESTUserProtocol (private val nodeInfoStorageWrapper: NodeInfoStorageWrapper,
                                      private val networkMapStorageWrapper: NetworkMapStorageWrapper,
                                      override val ctx: LoggingContext) : ENMLoggable, ENMRestHandler {
    companion object {
        const val NETWORK_MAP_USER_PATH = "network-map-user"
        private const val VERSION = "2"
        private const val SERVER_VERSION_HEADER = "X-Corda-Server-Version"
    }

    /**
     * Empty when no network maps are loaded, so every lookup by hash then misses and yields 404.
     */
    private fun getCurrentNodeInfoHashes() = networkMapStorageWrapper.networkMaps?.allNodeInfoHashes ?: emptySet()

    /**
     * Null whenever any link of the chain is absent.
     */
    private fun getCurrentNetworkParameters() = networkMapStorageWrapper.networkMaps?.publicNetworkMap?.networkParameters?.networkParameters

    /**
     * Returns the node info hashes of the current public network map as a JSON array.
     */
    @GET
    @Path("network-map")
    @Produces(MediaType.APPLICATION_JSON)
    fun getJson(): Response {
        opsLogger.trace { "Received network map request" }
        // Readiness depends only on currentNetworkParameters, not on whether a network map is
        // loaded.
        return if (isNetworkParametersNotPresent()) {
            opsLogger.warn { "Network Map is running without parameters, cannot get network map" }
            createResponse(Response.Status.NOT_FOUND) // Signal that we are not yet ready to serve the network map.
        } else {
            val ab = Json.createArrayBuilder()
            // Only the public map's hashes are listed; a null anywhere in the chain gives the
            // empty array "[]".
            networkMapStorageWrapper.networkMaps?.publicNetworkMap?.networkMap?.nodeInfoHashes?.forEach {
                ab.add(it.toString())
            }
            createOkResponse(ab.build().toString())
        }
    }

    /**
     * Returns the verified node infos composing the zone as a JSON array.
     */
    @GET
    @Path("node-infos")
    @Produces(MediaType.APPLICATION_JSON)
    fun getDetails(): Response {

        return if (isNetworkParametersNotPresent()) {
            opsLogger.warn { "Network Map is running without parameters, cannot get node infos" }
            createResponse(Response.Status.NOT_FOUND)
        }
        else {
            val ab = Json.createArrayBuilder()
            nodeInfoStorageWrapper.signedNodeInfos?.forEach {
                val json = it.verified().toJson()
                ab.add(json)
            }
            createOkResponse(ab.build().toString())
        }
    }

    /**
     * Returns the verified node info as JSON. The nodeInfoHash parameter is the hash of the node info data.
     */
    @GET
    @Path("node-info/{nodeInfoHash}")
    @Produces(MediaType.APPLICATION_JSON)
    fun getDetailsId(@PathParam("nodeInfoHash") nodeInfoHash: String): Response {
        // The hash must belong to the current map, so stored node infos outside it still get 404.
        // Malformed text throws from SecureHash.parse instead of reaching the 404 branch.
        return if (SecureHash.parse(nodeInfoHash) in getCurrentNodeInfoHashes()) {
            val ab = Json.createArrayBuilder()
            // The single node info is still wrapped in a one-element array.
            val json = nodeInfoStorageWrapper.getNodeInfo(SecureHash.parse(nodeInfoHash))?.verified()?.let { it.toJson() }
                ?: return createResponse(Response.Status.NOT_FOUND)
            ab.add(json)
            createOkResponse(ab.build().toString())
        }
        else { // Node info doesn't exist.
            createResponse(Response.Status.NOT_FOUND)
        }
    }

    @GET
    @Path("network-parameters")
    @Produces(MediaType.APPLICATION_JSON)
    fun getLatestJSONNetworkParameters(): Response {
        if (isNetworkParametersNotPresent()) {
            opsLogger.warn { "Network Map is running without parameters, cannot get network parameters" }
            // Unlike the other 404s, this one carries no server version header.
            return Response.status(Response.Status.NOT_FOUND).build()
        }
        else {
            val json = getCurrentNetworkParameters()?.let { it.toJson() }
            // A null result becomes the text "null" and is sent with 200.
            return createOkResponse(json.toString())
        }
    }

    @GET
    @Path("network-parameters/{hash}")
    @Produces(MediaType.APPLICATION_JSON)
    fun getJSONNetworkParameters(@PathParam("hash") hash: String): Response {
        if (isNetworkParametersNotPresent()) {
            opsLogger.warn { "Network Map is running without parameters, cannot get network parameters" }
            return createResponse(Response.Status.NOT_FOUND)
        }
        else {
            // A hash with no stored parameters yields null here, so the body becomes the text
            // "null" with status 200.
            val signedNetworkParameters = networkMapStorageWrapper.getSignedNetworkParameters(SecureHash.parse(hash))?.verified()
            val signedNetParams = signedNetworkParameters
            opsLogger.info("Precessed network parameters request for hash: '$hash'")
            return createOkResponse(signedNetParams?.toJson().toString())
        }
    }

    private fun isNetworkParametersNotPresent(): Boolean {
        if((networkMapStorageWrapper.currentNetworkParameters == null)) return true //We are not ready yet to serve the network map.
        else {
            return false
        }
    }

    /**
     * Convenience function that builds a OK response with the proper headers based on the payload. If the payload is null
     * a 200 OK response will be returned.
     */
    private fun createOkResponse(payload: Any?) = createResponse(Response.Status.OK, payload)

    /**
     * Creates the overall response based on the status and the payload. If payload is null, then it is skipped.
     */
    private fun createResponse(status: Response.Status, payload: Any? = null): Response {
        // A null payload gives a response with no body; every response built here carries the
        // server version header.
        var builder = if (payload == null) Response.status(status) else Response.status(status).entity(payload)
        builder = builder.header(SERVER_VERSION_HEADER, VERSION)
        return builder.build()
    }
}
