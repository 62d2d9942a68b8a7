/*
 * Answers admin socket messages. RPC requests are authenticated, looked up by function name,
 * decoded from JSON, run and encoded back to JSON, and pings get the current time. channelRead0 is
 * the entry point. It calls handleRpcRequest, which resolves the caller through getUserInfo and
 * then routes to handleRpcServerRequest or handleRpcUserRequest by the function kind. Exceptions
 * from that path become error responses, so each handled message is answered through one reply
 * call.
 */
package com.r3.enm.admin.server

import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.r3.appeng.accounts.client.IdentityVerifier
import com.r3.appeng.accounts.client.PolicyEnforcer
import com.r3.appeng.accounts.client.UserInfo
import com.r3.appeng.accounts.client.exceptions.AuthenticationException
import com.r3.appeng.accounts.client.exceptions.AuthenticationFailure
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.RPCEnvelopeException
import com.r3.enm.admin.api.RPCUnknownFunctionException
import com.r3.enm.admin.api.Request
import com.r3.enm.admin.api.RpcFunction
import com.r3.enm.admin.api.RpcServerFunction
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.admin.api.handlers.AdminPingMessage
import com.r3.enm.admin.api.handlers.AdminPingResponse
import com.r3.enm.admin.api.handlers.RpcRequestMessage
import com.r3.enm.admin.api.handlers.RpcResponseMessage
import com.r3.enm.admin.api.protocol.AdminProtocol
import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.core.sockets.server.NSNettyServerDispatcher
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import java.time.Instant
import net.corda.client.jackson.internal.CordaModule

/**
 * Netty lets one sharable handler instance serve many channels, so the mapper and function table
 * are built once and only read afterwards.
 */
@ChannelHandler.Sharable
class AdminProtocolServerDispatcher(
        private val identityVerifier: IdentityVerifier?,
        private val policyEnforcer: PolicyEnforcer?,
        rpcFunctions: List<RpcFunction<out Request>>,
        override val ctx: LoggingContext
) : NSNettyServerDispatcher<NSSocketMessage<AdminProtocol>>(
        "Admin RPC Server Dispatcher", NSNettyLogWrapper(ctx, "Admin RPC Server")
) , ENMLoggable {
    /**
     * Registers the Java time and Corda modules, then adds any other Jackson modules found on the
     * classpath; this one mapper decodes every request body and encodes every response.
     */
    private val jsonParser = jacksonObjectMapper().apply {
        registerModule(JavaTimeModule())
        registerModule(CordaModule())
        findAndRegisterModules()
    }

    /**
     * Keyed by the name clients send in msg.function; if two functions share a name, toMap keeps
     * the later one in the list.
     */
    private val rpcFunctionsByName = rpcFunctions.map { it.name to it }.toMap()

    override fun channelRead0(ctx: ChannelHandlerContext, msg: NSSocketMessage<com.r3.enm.admin.api.protocol.AdminProtocol>) {
        val response = when (msg) {
            is RpcRequestMessage -> {
                logger.info { "Handling RPC request- nsMessage:${msg.id}, function:${msg.function}" }
                try {
                    handleRpcRequest(msg)
                } catch (ex: RPCContentException) {
                    // The content exception's own error type goes back to the client, for example
                    // AUTHORISATION_ERROR when a permission check fails.
                    logger.info ("Exception ${ex.message} for message id ${msg.id}.",ex) // Exception with the content of the particular message
                    RpcResponseMessage.errorResponse(ex.message ?: "", ex.rpcErrorType)
                } catch (ex: Exception) {
                    // Anything else is reported as GENERAL_ERROR, including the
                    // IllegalStateException raised when no policy enforcer is configured; a null
                    // message becomes an empty string.
                    logger.info("Exception ${ex.message} for message id ${msg.id}.",ex)
                    RpcResponseMessage.errorResponse(ex.message ?: "", AdminRpcErrors.GENERAL_ERROR)
                }
            }
            is AdminPingMessage -> {
                AdminPingResponse(Instant.now())
            }
            else -> {
                RpcResponseMessage.errorResponse(
                    "Unknown message type ${msg.javaClass} for message id ${msg.id}.",
                    AdminRpcErrors.UNKNOWN_MESSAGE_TYPE
                )
            }
        }

        reply(ctx, msg, response)
    }

    /**
     * Handles an RPC [RpcRequestMessage].
     */
    private fun handleRpcRequest(msg: RpcRequestMessage): RpcResponseMessage {
        // The token is verified before the function is looked up, so a bad token yields
        // USER_TOKEN_ERROR even for an unknown function name. Without an identity verifier
        // userInfo stays null, and every RpcUserFunction call is then refused as missing a token.
        val userToken = msg.userToken
        val userInfo = if (userToken != null) getUserInfo(userToken, msg) else null
        // An unknown name throws RPCUnknownFunctionException, which channelRead0 turns into an
        // error response.
        val function = rpcFunctionsByName[msg.function] ?: throw RPCUnknownFunctionException(msg.function)
        return when (function) {
            is RpcUserFunction -> {
                // User functions need both a token and a verified identity; server functions take
                // them as they are, null included.
                if (userToken != null && userInfo != null) {
                    handleRpcUserRequest(function, userToken, userInfo, msg)
                } else {
                    logger.warn("Missing user token from message id ${msg.id}.")
                    throw RPCEnvelopeException("Missing user token.", AdminRpcErrors.USER_TOKEN_ERROR)
                }
            }
            is RpcServerFunction -> handleRpcServerRequest(function, userToken, userInfo, msg)
            else -> throw RPCEnvelopeException("RPC function authentication type could not be determined.", AdminRpcErrors.UNKNOWN_FUNCTION)
        }
    }

    /**
     * Validates the user token with the identity verifier, if one is available.
     */
    private fun getUserInfo(userToken: String, msg: RpcRequestMessage): UserInfo? {
        // Every verification failure is rethrown as RPCEnvelopeException with USER_TOKEN_ERROR.
        // The reason only picks the message and log level: expired and malformed tokens are logged
        // as warnings, unlisted reasons as errors.
        return if (identityVerifier != null) {
            try {
                identityVerifier.verifyToken(userToken)
            } catch (ex: AuthenticationException) {
                when (ex.reason) {
                    AuthenticationFailure.JWT_EXPIRED -> {
                        logger.warn("User token for message id ${msg.id} has expired.", ex)
                        throw RPCEnvelopeException("User token has expired.", AdminRpcErrors.USER_TOKEN_ERROR)
                    }
                    AuthenticationFailure.JWT_CLAIM_MISMATCH,
                    AuthenticationFailure.JWT_ALGORITHM_MISMATCH,
                    AuthenticationFailure.JWT_SIGNATURE_VERIFICATION_FAILURE,
                    AuthenticationFailure.JWT_DECODE_FAILURE,
                    AuthenticationFailure.JWT_UNKNOWN_ERROR -> {
                        logger.warn("User token for message id ${msg.id} is invalid.", ex)
                        throw RPCEnvelopeException("User token is invalid.", AdminRpcErrors.USER_TOKEN_ERROR)
                    }
                    else -> {
                        logger.error("Could not validate user token for message id ${msg.id}.", ex)
                        throw RPCEnvelopeException("Could not validate user token.", AdminRpcErrors.USER_TOKEN_ERROR)
                    }
                }
            }
        } else {
            // No verifier means no identity, even when a token was sent.
            null
        }
    }

    private fun <R : Request> handleRpcServerRequest(rpcFunction: RpcServerFunction<R>, authenticationToken: String?, userInfo: UserInfo?, msg: RpcRequestMessage): RpcResponseMessage {
        // No policy check runs for server functions; only the audit log records the caller.
        auditLogger.info("Handling server RPC call to ${msg.function}", userInfo = userInfo)
        val request = jsonParser.readValue(msg.body, rpcFunction.requestClazz)
        val response = rpcFunction.handle(authenticationToken, userInfo, request)
        val json = jsonParser.writeValueAsString(response)
        return RpcResponseMessage.successfulResponse(json)
    }

    private fun <R : Request> handleRpcUserRequest(rpcFunction: RpcUserFunction<R>, authenticationToken: String, userInfo: UserInfo, msg: RpcRequestMessage): RpcResponseMessage {
        auditLogger.info("Handling user call to ${msg.function}", userInfo = userInfo)
        // The enforcer is checked before the body is parsed, so a server without one fails without
        // decoding the request.
        if(policyEnforcer == null)
            throw java.lang.IllegalStateException("RPC function ${rpcFunction.name} called but no policy enforcer is available to verify user authorisation.")
        val request = jsonParser.readValue(msg.body, rpcFunction.requestClazz)
        // Permission is checked against the object the function derives from the decoded request,
        // so two calls to one function can be allowed and denied differently.
        val obj = rpcFunction.getObj(request)
        val permission = rpcFunction.permission
        if (policyEnforcer.hasPermission(userInfo, obj, permission))
        {
            val response = rpcFunction.handle(authenticationToken, userInfo, request)
            val json = jsonParser.writeValueAsString(response)
            return RpcResponseMessage.successfulResponse(json)
        } else {
            // Denials are audited, then reach the client as AUTHORISATION_ERROR through the
            // RPCContentException branch of channelRead0.
            auditLogger.info("User does not have the required $permission permission on $obj", userInfo = userInfo)
            throw RPCContentException("User does not have the required $permission permission on $obj.",
                    AdminRpcErrors.AUTHORISATION_ERROR)
        }
    }
}
