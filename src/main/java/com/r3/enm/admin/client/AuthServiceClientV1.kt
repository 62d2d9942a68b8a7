/*
 * Offers typed calls for the version-1 auth service on top of AdminClient, whose dispatcher it
 * builds from the given logger. Each call builds a V1 request, sends it with the caller's token
 * through internalSend, and blocks for the reply. processResponse then turns error statuses into
 * RpcServerException, and the body is deserialized into the matching V1 response type. A missing
 * body or a failed deserialization becomes an RpcClientException carrying a client-side error
 * code.
 */
package com.r3.enm.admin.client

import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.databind.ObjectMapper
import com.r3.enm.admin.api.GetAllSupportedVersionsRequestV1
import com.r3.enm.admin.api.GetAllSupportedVersionsResponseV1
import com.r3.enm.admin.api.Request
import com.r3.enm.admin.api.UserIdentityRequestV1
import com.r3.enm.admin.api.UserIdentityResponseV1
import com.r3.enm.admin.api.UserPermissionsRequestV1
import com.r3.enm.admin.api.UserPermissionsResponseV1
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.core.socketsapi.NSNettyLogger
import java.io.IOException
import java.net.SocketAddress

/**
 * Handles RPC client requests to a remote JSON API.
 */
class AuthServiceClientV1(remoteAddress: SocketAddress, jsonParser: ObjectMapper, logger: NSNettyLogger) : AdminClient(remoteAddress, ClientDispatcher(logger), logger, jsonParser) {
    fun getAllSupportedVersions(authenticationToken: String): GetAllSupportedVersionsResponseV1 {
        val req: Request = GetAllSupportedVersionsRequestV1()
        // get() blocks the calling thread until the server replies.
        val response = internalSend(req, authenticationToken).get()
        val body = processResponse(response)
        // A success status without a body cannot be mapped to a response, so it fails with
        // CLIENT_RESPONSE_MISSING_BODY.
        if (body != null) {
            try {
                return jsonParser.readValue(body, GetAllSupportedVersionsResponseV1::class.java)
            } catch (ioError: IOException) {
                throw RpcClientException("IO error when deserializing JSON",  AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,  cause = ioError)
            } catch (jsonError: JsonParseException) {
                throw RpcClientException("JSON parsing error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,  cause = jsonError)
            }
        } else {
            throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    @Throws(RpcServerException::class, RpcClientException::class)
    fun userIdentity(authenticationToken: String): UserIdentityResponseV1 {
        // The request is built with no arguments, so the token is the only caller-specific input
        // sent.
        val req: Request = UserIdentityRequestV1()
        val response = internalSend(req, authenticationToken).get()
        val body = processResponse(response)
        if (body != null) {
            try {
                // Jackson failures are rewrapped with CLIENT_RESPONSE_PROCESSING_ERROR, so callers
                // handle a single client exception type.
                return jsonParser.readValue(body, UserIdentityResponseV1::class.java)
            } catch (ioError: IOException) {
                throw RpcClientException("IO error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,  cause = ioError)
            } catch (jsonError: JsonParseException) {
                throw RpcClientException("JSON parsing error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,  cause = jsonError)
            }
        } else {
            throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    @Throws(RpcServerException::class, RpcClientException::class)
    fun userPermissions(authenticationToken: String, user: String?): UserPermissionsResponseV1 {
        // user may be null; it is placed in the request unchanged and serialized according to the
        // ObjectMapper's settings.
        val req: Request = UserPermissionsRequestV1(user)
        val response = internalSend(req, authenticationToken).get()
        val body = processResponse(response)
        if (body != null) {
            try {
                return jsonParser.readValue(body, UserPermissionsResponseV1::class.java)
            } catch (ioError: IOException) {
                throw RpcClientException("IO error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = ioError)
            } catch (jsonError: JsonParseException) {
                throw RpcClientException("JSON parsing error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = jsonError)
            }
        } else {
            // Reached only when processResponse returned null, meaning the status was "0" but no
            // body was sent.
            throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }
}
