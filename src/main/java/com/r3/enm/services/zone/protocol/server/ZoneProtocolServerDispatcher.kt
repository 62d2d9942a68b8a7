/*
 * Handles each decoded zone protocol message on the server side by its type and, for requests,
 * writes a response back on the same channel through reply. A ping gets the current time. Config
 * and network parameter requests look up what is waiting to be deployed for the caller's zone
 * token in ZoneStorage. A status update is stored and gets no reply. The class is marked sharable,
 * and its only fields are the logging context and the storage, both fixed at construction, so one
 * instance can serve several channels.
 */
package com.r3.enm.services.zone.protocol.server

import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.core.sockets.server.NSNettyServerDispatcher
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.ZoneStorage
import com.r3.enm.servicesapi.zone.ZoneProtocol
import com.r3.enm.servicesapi.zone.handlers.ConfigRequestMessage
import com.r3.enm.servicesapi.zone.handlers.ConfigResponseMessage
import com.r3.enm.servicesapi.zone.handlers.ConfigStatusUpdateMessage
import com.r3.enm.servicesapi.zone.handlers.NetworkParametersRequestMessage
import com.r3.enm.servicesapi.zone.handlers.NetworkParametersResponseMessage
import com.r3.enm.servicesapi.zone.handlers.ZonePingMessage
import com.r3.enm.servicesapi.zone.handlers.ZonePingResponse
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import java.time.Instant

/**
 * This class is responsible for dispatching messages received from clients and building their respective responses.
 */
@ChannelHandler.Sharable
class ZoneProtocolServerDispatcher(override val ctx: LoggingContext, private val zoneStorage: ZoneStorage) : NSNettyServerDispatcher<NSSocketMessage<ZoneProtocol>>("Zone Server Dispatcher", NSNettyLogWrapper(ctx, "ZoneServer")), ENMLoggable {

    /**
     * Each message leads to at most one reply. When anything inside throws, the error is logged
     * and no reply is written, so the client gets no response for that message.
     */
    override fun channelRead0(ctx: ChannelHandlerContext, msg: NSSocketMessage<ZoneProtocol>?) {
        // A null message is dropped with no logging and no reply.
        if (msg == null) return
        try {
            when (msg) {
                is ZonePingMessage -> {
                    // The reply carries the server's clock at the moment the ping is handled.
                    val response = ZonePingResponse(Instant.now())
                    reply(ctx, msg, response)
                }
                is ConfigRequestMessage -> {
                    // Copying the token into a local val lets Kotlin smart-cast it to non-null
                    // after the null check below.
                    val token = msg.zoneToken
                    logger.info { "Configuration request received from Angel Service with token $token"}
                    // Without a token there is no configuration to look up
                    if (token == null) {
                        val response = ConfigResponseMessage(null, null)
                        reply(ctx, msg, response)
                        return
                    }

                    // Returns null when storage has nothing for this token. The safe calls below
                    // then send a response with both id and configuration null, the same shape as
                    // the no-token reply.
                    val startParameters = zoneStorage.getConfigToBeDeployed(token)

                    // let's build a response and send it back to Angel
                    val response = ConfigResponseMessage(startParameters?.id, startParameters?.configuration)
                    reply(ctx, msg, response)
                }
                is ConfigStatusUpdateMessage -> {
                    logger.info {"Configuration update request received from Angel Service"}
                    // Store the deployment status reported for the configuration
                    zoneStorage.updateConfigurationDeploymentStatus(msg.configId, msg.zoneToken, msg.status)
                }
                is NetworkParametersRequestMessage -> {
                    val token = msg.zoneToken
                    logger.info {"Network parameters request received from Angel Service with token $token"}
                    if (token == null) {
                        val response = NetworkParametersResponseMessage(null)
                        reply(ctx, msg, response)
                        return
                    }
                    val startParameters = zoneStorage.getNetParamsToBeDeployed(token)
                    // Each step is a safe call, so a missing entry yields a null string rather
                    // than an exception.
                    val config = startParameters?.toUserNetworkParametersConfig()
                    // When nothing is stored for the token, the angel gets no parameters.
                    val networkParametersAsString: String? = config?.toText()?.toString()
                    val response = NetworkParametersResponseMessage(networkParametersAsString)
                    reply(ctx, msg, response)
                }
                else -> logger.error("Unknown message type:${msg.protocol.ordinal} - nsMessage:${msg.id}")
            }
        } catch (e: Exception) {
            // Only the exception's message is logged, not its stack trace.
            logger.error("Error while handling socket client message $msg: ${e.message}")
        }
    }
}
