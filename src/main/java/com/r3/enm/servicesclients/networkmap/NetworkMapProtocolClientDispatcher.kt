/*
 * Routes network map protocol responses arriving on a Netty channel to their waiting requests. The
 * constructor passes the base dispatcher a log wrapper and the ten response classes it accepts.
 * channelRead0 handles NetworkMapSubmissionResponse itself through handleMsg and sends every other
 * message to the base implementation. If either path throws, the exception fails the pending
 * promise for the message id, or it is logged when the id is not positive.
 */
package com.r3.enm.servicesclients.networkmap

import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.core.sockets.client.AbstractNSNettyClientDispatcher
import com.r3.enm.core.sockets.client.NSSocketMessagePromise
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol
import com.r3.enm.servicesapi.networkmap.handlers.CurrentNetworkParametersUpdateResponseMessage
import com.r3.enm.servicesapi.networkmap.handlers.LatestNetworkParametersResponseMessage
import com.r3.enm.servicesapi.networkmap.handlers.LatestUnsignedNetworkMapResponseMessage
import com.r3.enm.servicesapi.networkmap.handlers.LatestUnsignedNetworkParametersResponseMessage
import com.r3.enm.servicesapi.networkmap.handlers.NetworkMapPingResponse
import com.r3.enm.servicesapi.networkmap.handlers.NetworkMapSubmissionResponse
import com.r3.enm.servicesapi.networkmap.handlers.NetworkMapsResponseMessage
import com.r3.enm.servicesapi.networkmap.handlers.NetworkParametersSubmissionResponse
import com.r3.enm.servicesapi.networkmap.handlers.NodeInfoHashesResponseMessage
import com.r3.enm.servicesapi.networkmap.handlers.SwitchFlagDayResponse
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext

/**
 * Netty only allows one handler instance in several channel pipelines when its class carries this
 * annotation, so one dispatcher may serve more than one connection.
 */
@ChannelHandler.Sharable
open class NetworkMapProtocolClientDispatcher(override val ctx: LoggingContext) : AbstractNSNettyClientDispatcher<NSSocketMessage<NetworkMapProtocol>>("network map client dispatcher",
        NSNettyLogWrapper(ctx,"NetMapClient"),
        NetworkMapsResponseMessage::class.java,
        CurrentNetworkParametersUpdateResponseMessage::class.java,
        LatestNetworkParametersResponseMessage::class.java,
        NodeInfoHashesResponseMessage::class.java,
        NetworkMapSubmissionResponse::class.java,
        NetworkParametersSubmissionResponse::class.java,
        SwitchFlagDayResponse::class.java,
        NetworkMapPingResponse::class.java,
        LatestUnsignedNetworkParametersResponseMessage::class.java,
        LatestUnsignedNetworkMapResponseMessage::class.java
), ENMLoggable {
    /**
     * Of all the response types, only a submission response is intercepted here; the rest follow
     * the base class path. When handleMsg returns false, nothing is logged at this level.
     */
    override fun channelRead0(ctx: ChannelHandlerContext?, msg: NSSocketMessage<NetworkMapProtocol>?) {
        // A null frame is dropped without touching any pending promise.
        if (msg == null) return
        var promise: NSSocketMessagePromise<*>
        try {
            when (msg) {
                is NetworkMapSubmissionResponse  -> if(handleMsg(msg)){
                    this.logger.info("Successfully signed and persisted network map")
                    this.logger.info("End of network map signing")
                }
                else -> super.channelRead0(ctx, msg)
            }
        } catch (e: Exception) {
            // Only a positive id is looked up in the pending queue; for any other id the exception
            // is logged.
            if (msg.id > 0) {
                // The !! means an id with no pending entry raises a NullPointerException from
                // inside the catch, and that exception leaves channelRead0.
                promise = this.dequeue(msg.id)!!
                // Failing the promise passes the exception to whoever awaits that request, for
                // example the caller of saveNewNetworkMap, rather than leaving it pending.
                promise.setFailure(e)
            } else {
                this.logger.error("Failed to handle network map message with id ${msg.id}", e)
            }
        }
    }
}
