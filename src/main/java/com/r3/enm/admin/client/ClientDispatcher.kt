/*
 * Completes pending requests from replies read off a Netty channel: an RPC or ping response is
 * matched by its id to a promise from dequeue and marked successful, while any other type fails
 * that promise.
 */
package com.r3.enm.admin.client

import com.r3.enm.admin.api.UnknownMessageType
import com.r3.enm.admin.api.handlers.AdminPingResponse
import com.r3.enm.admin.api.handlers.RpcResponseMessage
import com.r3.enm.admin.api.protocol.AdminProtocol
import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.core.sockets.client.NSNettyClientDispatcher
import com.r3.enm.core.socketsapi.NSNettyLogger
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext

/**
 * Sharable lets one instance be added to several pipelines.
 */
@ChannelHandler.Sharable
internal class ClientDispatcher(logger: NSNettyLogger)
    : NSNettyClientDispatcher<NSSocketMessage<AdminProtocol>>("Client Dispatcher", logger) {

    override fun channelRead0(ctx: ChannelHandlerContext?,
                              msg: NSSocketMessage<AdminProtocol>?) {
        if (msg == null) {
            logger.warn { "Received empty message." }
            return
        }
        try {
            when (msg) {
                is RpcResponseMessage,
                is AdminPingResponse -> {

                    logger.debug { "Received response to message ${msg.id}" }
                    // Ids of zero or below are never looked up, so such replies complete nothing.
                    if (msg.id > 0) {
                        val response = dequeue(msg.id)
                        // A cancelled or absent promise is left untouched.
                        if (response != null && !response.isCancelled) response.setSuccess(msg)
                    }
                }

                else -> {
                    // Thrown so the catch below fails the waiting promise instead of leaving it
                    // pending.
                    throw UnknownMessageType(msg::class.java.toString())
                }
            }
        } catch (e: Exception) {
            logger.warn { "Received response to message ${msg.id}" }
            if (msg.id > 0) {
                val promise = dequeue(msg.id)
                // Ids with no pending promise are skipped.
                promise?.setFailure(e)
            }
        }
    }
}
