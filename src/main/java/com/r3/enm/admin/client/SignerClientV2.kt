package com.r3.enm.admin.client

import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.databind.ObjectMapper
import com.r3.enm.admin.api.FetchCRLSigningStatusRequestV1
import com.r3.enm.admin.api.FetchCRLSigningStatusResponseV1
import com.r3.enm.admin.api.FetchCSRSigningStatusRequestV1
import com.r3.enm.admin.api.FetchCSRSigningStatusResponseV1
import com.r3.enm.admin.api.FetchNetworkMapSigningStatusRequestV1
import com.r3.enm.admin.api.FetchNetworkMapSigningStatusResponseV1
import com.r3.enm.admin.api.FetchNetworkParametersSigningStatusRequestV1
import com.r3.enm.admin.api.FetchNetworkParametersSigningStatusResponseV1
import com.r3.enm.admin.api.errors.AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY
import com.r3.enm.admin.api.errors.AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR
import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.socketsapi.NSNettyLogger
import java.io.IOException
import java.net.SocketAddress

/**
 * Adds request-status tracking calls on top of SignerClientV1. Each call sends a request with the
 * caller's token, waits for the reply, and turns local failures into RpcClientException.
 */
class SignerClientV2(
        remoteAddress: SocketAddress,
        jsonParser: ObjectMapper,
        logger: NSNettyLogger,
        config: SocketConfig = SocketConfig()
) : SignerClientV1(remoteAddress, jsonParser, logger, config) {

    /**
     * Checks the status of the certificate signing request for provided [requestId].
     *
     * @param authenticationToken complete user token with all information.
     * @param requestId ID of the request to check status for.
     *
     * @return [FetchCSRSigningStatusResponseV1] signing status response for [requestId].
     */
    @Throws(
            RpcServerException::class,
            RpcClientException::class
    )
    fun trackCSRRequestStatus(authenticationToken: String, requestId: String): FetchCSRSigningStatusResponseV1 {
        val req = FetchCSRSigningStatusRequestV1(requestId)
        // get() unwraps the result of internalSend here, so the method returns only after the
        // reply has been obtained.
        val response = internalSend(req, authenticationToken).get()
        // A null body is not read as an empty status. It ends in CLIENT_RESPONSE_MISSING_BODY
        // below.
        val body = processResponse(response)
        return if(body != null) {
            try {
                // The body is mapped directly to the response type, so a body that does not fit
                // that type fails here rather than later in the caller.
                jsonParser.readValue(body, FetchCSRSigningStatusResponseV1::class.java)
            } catch (e: IOException) {
                // Deserialization failures are wrapped with CLIENT_RESPONSE_PROCESSING_ERROR and
                // keep the original exception as cause, so the Jackson detail stays available.
                throw RpcClientException("IO error when deserializing JSON", CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            }  catch (e: JsonParseException) {
                throw RpcClientException("JSON parsing error when deserializing JSON", CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            }
        } else {
            // Raised as a client-side error because a reply arrived but carried nothing to parse.
            throw RpcClientException("Remote server sent no function response body.", CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    /**
     * Checks the status of the CRL signing request for provided [requestId].
     *
     * @param authenticationToken complete user token with all information.
     * @param requestId ID of the request to check status for.
     *
     * @return [FetchCRLSigningStatusResponseV1] signing status response for [requestId].
     */
    @Throws(
            RpcServerException::class,
            RpcClientException::class
    )
    /**
     * Same flow as trackCSRRequestStatus. Only the request and response types differ.
     */
    fun trackCRLRequestStatus(authenticationToken: String, requestId: String): FetchCRLSigningStatusResponseV1 {
        val req = FetchCRLSigningStatusRequestV1(requestId)
        val response = internalSend(req, authenticationToken).get()
        val body = processResponse(response)
        return if (body != null) {
            try {
                jsonParser.readValue(body, FetchCRLSigningStatusResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException("IO error when deserializing JSON", CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            } catch (e: JsonParseException) {
                throw RpcClientException("JSON parsing error when deserializing JSON", CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            }

        } else {
            throw RpcClientException("Remote server sent no function response body.", CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    /**
     * Checks the status of the network map signing request for provided [requestId] and [subZoneId].
     *
     * @param authenticationToken complete user token with all information.
     * @param requestId ID of the request to check status for.
     * @param subZoneId Sub Zone ID of the zone to check for.
     *
     * @return [FetchNetworkMapSigningStatusResponseV1] signing status response for [requestId].
     */
    @Throws(
            RpcServerException::class,
            RpcClientException::class
    )
    fun trackNetMapRequestStatus(authenticationToken: String, requestId: String, subZoneId: Long): FetchNetworkMapSigningStatusResponseV1 {
        // subZoneId is sent in the request next to requestId, so both values reach the remote
        // side.
        val req = FetchNetworkMapSigningStatusRequestV1(requestId, subZoneId)
        val response = internalSend(req, authenticationToken).get()
        val body = processResponse(response)
        return if (body != null) {
            try {
                jsonParser.readValue(body, FetchNetworkMapSigningStatusResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException("IO error when deserializing JSON", CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            } catch (e: JsonParseException) {
                throw RpcClientException("JSON parsing error when deserializing JSON", CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            }

        } else {
            throw RpcClientException("Remote server sent no function response body.", CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    /**
     * Checks the status of the network parameters signing request for provided [requestId].
     *
     * @param authenticationToken complete user token with all information.
     * @param requestId ID of the request to check status for.
     * @param subZoneId ID of the zone to check for.
     *
     * @return [FetchNetworkParametersSigningStatusResponseV1] signing status response for [requestId] in the given [subZoneId].
     */
    @Throws(
            RpcServerException::class,
            RpcClientException::class
    )
    /**
     * Same flow as trackNetMapRequestStatus, including subZoneId in the request.
     */
    fun trackNetParamsRequestStatus(authenticationToken: String, requestId: String, subZoneId: Long): FetchNetworkParametersSigningStatusResponseV1 {
        val req = FetchNetworkParametersSigningStatusRequestV1(requestId, subZoneId)
        val response = internalSend(req, authenticationToken).get()
        val body = processResponse(response)
        return if (body != null) {
            try {
                jsonParser.readValue(body, FetchNetworkParametersSigningStatusResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException("IO error when deserializing JSON", CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            } catch (e: JsonParseException) {
                throw RpcClientException("JSON parsing error when deserializing JSON", CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            }

        } else {
            throw RpcClientException("Remote server sent no function response body.", CLIENT_RESPONSE_MISSING_BODY)
        }
    }
}
