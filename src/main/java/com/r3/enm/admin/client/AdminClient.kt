/*
 * Sends JSON-encoded requests over a Netty socket client and turns the replies into body strings
 * or exceptions. internalSend serializes a Request with the supplied ObjectMapper, wraps it with
 * the token and function name in an RpcRequestMessage, and returns a promise for the reply. send
 * and sendAndRead block on that promise and pass the reply to processResponse, which yields the
 * body on success and throws otherwise. Incoming frames are decoded by indexing AdminProtocol
 * constants with the received number.
 */
package com.r3.enm.admin.client

import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.r3.enm.admin.api.Request
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.admin.api.handlers.AdminPingMessage
import com.r3.enm.admin.api.handlers.AdminPingResponse
import com.r3.enm.admin.api.handlers.RpcRequestMessage
import com.r3.enm.admin.api.handlers.RpcResponseMessage
import com.r3.enm.admin.api.protocol.AdminProtocol
import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.sockets.client.NSNettyClient
import com.r3.enm.core.sockets.client.NSNettyClientDispatcher
import com.r3.enm.core.sockets.client.NSSocketMessagePromise
import com.r3.enm.core.socketsapi.NSNettyLogger
import io.netty.util.concurrent.Promise
import java.io.IOException
import java.net.SocketAddress
import net.corda.core.internal.uncheckedCast

/**
 * Handles RPC client requests to a remote JSON API.
 */
open class AdminClient(remoteAddress: SocketAddress,
                       initializer: NSNettyClientDispatcher<*>,
                       logger: NSNettyLogger,
                       val jsonParser: ObjectMapper,
                       config: SocketConfig = SocketConfig()
                       ) : NSNettyClient(remoteAddress, initializer, { number, buffer -> AdminProtocol.values()[number].fromStream(buffer)}, logger, config ) {

    // Blocks until the reply arrives and discards any body, so it suits calls whose only result is
    // success; an error status surfaces as RpcServerException.
    @Throws(RpcException::class)
    fun send(req: Request, authenticationToken: String) {
        val response = internalSend(req, authenticationToken).get()
        processResponse(response)
    }

    // Performs the same blocking round trip as send, then deserializes the body into T; T is
    // reified so that T::class.java is available at runtime, which requires the function to be
    // inline.
    @Throws(RpcException::class)
    private inline fun <reified T>  sendAndRead(req: Request, authenticationToken: String) : T {

        val response = internalSend(req, authenticationToken).get()
        val s = processResponse(response)

        if ( s != null ) {
            val body = s
            try {
                return jsonParser.readValue(body, T::class.java)
            } catch (ioError: IOException) {
                throw RpcClientException("IO error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,  cause = ioError)
            } catch (jsonError: JsonParseException) {
                throw RpcClientException("JSON parsing error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = jsonError)
            }
        } else {
            // A success reply with a null body is treated as a client error rather than an empty
            // result.
            throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    @Throws(RpcClientException::class)
    fun internalSend(req: Request, authenticationToken: String?) : Promise<RpcResponseMessage> {

        // A marshalling failure is rewrapped so callers see an RpcClientException with a
        // request-processing error code instead of a Jackson exception.
        val json : String = try {
            jsonParser.writeValueAsString(req)
        } catch (e: JsonProcessingException) {
            throw RpcClientException("Error while marshalling request as JSON",
                    AdminRpcErrors.CLIENT_REQUEST_PROCESSING_ERROR, cause = e)
        }

        val requestEnvelope = RpcRequestMessage(authenticationToken, req.functionName(), json)
        // The cast is unchecked; the promise's value is assumed to be an RpcResponseMessage.
        return uncheckedCast(writeAndRead(requestEnvelope))
    }

    @Throws(RpcServerException::class)
    fun processResponse(response: RpcResponseMessage) : String? {
        // Status is compared as a string: "0" returns the body, which may be null; "1" throws with
        // the server's message and error type, falling back to GENERAL_ERROR when the type is
        // null; any other value, such as "2", throws an unknown-status error.
        when (response.status) {
            "0" -> {
                return response.body
            } "1" -> {
                throw RpcServerException(response.errorMessage,response.errorType ?: AdminRpcErrors.GENERAL_ERROR)
            } else -> {
                throw RpcServerException("Unknown response status.", AdminRpcErrors.GENERAL_ERROR)
            }
        }
    }

    // Returns without waiting, so the caller chooses whether to block on the ping reply.
    fun pingServer(): NSSocketMessagePromise<AdminPingResponse> = uncheckedCast(writeAndRead(AdminPingMessage()))
}
