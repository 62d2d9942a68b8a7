/*
 * Serves the binary protocol that nodes speak to the network map over JAX-RS. Publish requests
 * first pass a version check built from config, then are deserialized and handed to the node info
 * publisher. Parameter acknowledgements are deserialized, signature-verified and recorded against
 * the signer's public key. The GET endpoints read from the two storage wrappers, turn path text
 * into a SecureHash, and return serialized bytes as an octet stream. Every refusal goes through
 * badRequest, which logs a warning and answers 400 with the reason as plain text.
 */
package com.r3.enm.services.networkmap.webservice

import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeNetworkMapConfig
import com.r3.enm.nswebservice.ENMRestHandler
import com.r3.enm.services.identitymanager.VersionInfoValidator
import com.r3.enm.services.networkmap.NodeInfoPublisher
import com.r3.enm.services.networkmap.webservice.storagewrappers.NetworkMapStorageWrapper
import com.r3.enm.services.networkmap.webservice.storagewrappers.NodeInfoStorageWrapper
import net.corda.core.crypto.SecureHash
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize
import net.corda.nodeapi.internal.NodeInfoAndSigned
import net.corda.nodeapi.internal.SignedNodeInfo
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.HttpHeaders
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

/**
 * Tries each header name in PLATFORM_VERSION_HEADER in list order and returns the first one
 * present, or null when none of them is.
 */
fun HttpServletRequest.getCordaPlatformVersion(): String? {
    return NetworkMapRESTProtocol.PLATFORM_VERSION_HEADER.mapNotNull { getHeader(it) }.firstOrNull()
}

/**
 * Same lookup as the platform version, but over CLIENT_VERSION_HEADER.
 */
fun HttpServletRequest.getCordaClientVersion(): String? {
    return NetworkMapRESTProtocol.CLIENT_VERSION_HEADER.mapNotNull { getHeader(it) }.firstOrNull()
}

/**
 * The endpoints the network's nodes use: publish their signed node info, acknowledge a parameters
 * update, and download the signed network map, node infos and network parameters (all serialized).
 */
@Path(NetworkMapRESTProtocol.NETWORK_MAP_PATH)
class NetworkMapRESTProtocol(private val nodeInfoStorage: NodeInfoStorageWrapper,
                             private val networkMapStorage: NetworkMapStorageWrapper,
                             private val config: RuntimeNetworkMapConfig,
                             private val nodeInfoPublisher: NodeInfoPublisher,
                             override val ctx: LoggingContext) : ENMLoggable, ENMRestHandler {
    companion object {
        const val NETWORK_MAP_PATH = "network-map"
        /**
         * Kept as lists so that several names can be accepted, and the earlier name wins when more
         * than one is present.
         */
        val PLATFORM_VERSION_HEADER = listOf("Platform-Version")
        val CLIENT_VERSION_HEADER = listOf("Client-Version")
    }

    /**
     * Built once at construction, so the minimum version and new-PKI flag are read from config
     * only at that point.
     */
    private val versionInfoValidator = VersionInfoValidator(
            config.versionInfoValidation.minimumPlatformVersion(),
            config.versionInfoValidation.newPKIOnly(),
            ctx)

    /** Takes a serialized signed node info; 400 with the reason when it is refused. */
    @POST
    @Path("publish")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    fun publish(input: ByteArray, @Context request: HttpServletRequest): Response {
        val platformVersion = request.getCordaPlatformVersion()
        // A missing or non-numeric header reaches the validator as null; the validator alone
        // decides whether that passes.
        if (!versionInfoValidator.platformVersionValid(platformVersion?.toIntOrNull())) {
            return badRequest("Platform version ${platformVersion ?: "(none)"} is below the minimum platform version ${versionInfoValidator.minimumPlatformVersion}")
        }
        if (!versionInfoValidator.clientVersionValid(request.getCordaClientVersion())) {
            // Reads the header a second time only to put it in the message.
            return badRequest("Client version ${request.getCordaClientVersion() ?: "(none)"} does not support the new PKI")
        }
        // Any exception thrown while deserializing or building NodeInfoAndSigned becomes a 400
        // that carries the exception message.
        val nodeInfoAndSigned = try {
            NodeInfoAndSigned(input.deserialize<SignedNodeInfo>())
        } catch (e: Exception) {
            return badRequest("Invalid node info: ${e.message}")
        }
        opsLogger.info("Received node info publish request for ${nodeInfoAndSigned.nodeInfo}")
        // Exceptions from the publisher are not caught here.
        nodeInfoPublisher.publish(nodeInfoAndSigned)
        return Response.ok().build()
    }

    /**
     * Takes the hash of the parameters update the node accepts, serialized and signed with the
     * certificate of the node's identity key.
     */
    @POST
    @Path("ack-parameters")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    fun ackNetworkParameters(input: ByteArray): Response {
        val signedHash = try {
            input.deserialize<SignedDataWithCert<SecureHash>>()
        } catch (e: Exception) {
            return badRequest("Invalid acknowledgement: ${e.message}")
        }
        // verified() checks the signature against the attached certificate's key and only then
        // yields the hash.
        val hash = try {
            signedHash.verified()
        } catch (e: Exception) {
            return badRequest("Invalid acknowledgement signature: ${e.message}")
        }
        opsLogger.info("Node ${signedHash.sig.by.subjectX500Principal} accepted the network parameters $hash")
        try {
            // The acknowledgement is keyed by the certificate's public key. Only
            // IllegalArgumentException from storage becomes a 400; any other exception propagates.
            nodeInfoStorage.ackNodeInfoParametersUpdate(signedHash.sig.by.publicKey, hash)
        } catch (e: IllegalArgumentException) {
            return badRequest("Invalid acknowledgement: ${e.message}")
        }
        return Response.ok().build()
    }

    /** The signed public network map, cached by nodes for the polling interval; 404 while there is none. */
    @GET
    fun getNetworkMap(): Response {
        // A null at any step of the chain, meaning no maps, no public map or no signed form, gives
        // a 404.
        val signedNetworkMap = networkMapStorage.networkMaps?.publicNetworkMap?.toSignedNetworkMap()
                ?: return Response.status(Response.Status.NOT_FOUND).build()
        // max-age is pollingInterval() divided by 1000 in integer arithmetic, so 30000 gives
        // max-age=30 and 1500 gives 1.
        return Response.ok(signedNetworkMap.serialize().bytes, MediaType.APPLICATION_OCTET_STREAM)
                .header(HttpHeaders.CACHE_CONTROL, "max-age=${config.pollingInterval() / 1000}")
                .build()
    }

    /**
     * A malformed hash and an unknown hash both answer 404, never 400.
     */
    @GET
    @Path("node-info/{nodeInfoHash}")
    fun getNodeInfo(@PathParam("nodeInfoHash") nodeInfoHash: String): Response {
        val signedNodeInfo = parseHash(nodeInfoHash)?.let { nodeInfoStorage.getNodeInfo(it) }
                ?: return Response.status(Response.Status.NOT_FOUND).build()
        return Response.ok(signedNodeInfo.serialize().bytes, MediaType.APPLICATION_OCTET_STREAM).build()
    }

    /**
     * Uses the same hash handling as getNodeInfo, so bad text and a missing entry are both 404.
     */
    @GET
    @Path("network-parameters/{hash}")
    fun getNetworkParameters(@PathParam("hash") hash: String): Response {
        val signedNetworkParameters = parseHash(hash)?.let { networkMapStorage.getSignedNetworkParameters(it) }
                ?: return Response.status(Response.Status.NOT_FOUND).build()
        return Response.ok(signedNetworkParameters.serialize().bytes, MediaType.APPLICATION_OCTET_STREAM).build()
    }

    /**
     * Only IllegalArgumentException is mapped to null; any other exception from parsing
     * propagates.
     */
    private fun parseHash(text: String): SecureHash? = try {
        SecureHash.parse(text)
    } catch (e: IllegalArgumentException) {
        null
    }

    /**
     * The same reason text is both logged and sent back as the text/plain body.
     */
    private fun badRequest(reason: String): Response {
        opsLogger.warn(reason)
        return Response.status(Response.Status.BAD_REQUEST).entity(reason).type(MediaType.TEXT_PLAIN).build()
    }
}
