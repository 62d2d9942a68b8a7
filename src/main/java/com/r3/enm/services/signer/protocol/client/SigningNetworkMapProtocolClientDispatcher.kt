/*
 * Netty client handler for the network-map protocol that adds a signing step to the parent
 * dispatcher. When a response carrying the latest unsigned network map arrives and the inherited
 * handleMsg accepts it, the map goes to the optional NetworkMapSigner. Every other message is
 * passed to the parent dispatcher unchanged. If handling throws, the error is sent back to the
 * pending request with the same id, or only logged when the message has no positive id.
 */
package com.r3.enm.services.signer.protocol.client

import com.r3.corda.networkmanage.common.LoggingRenderer
import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.common.signer.SigningDelayedException
import com.r3.corda.networkmanage.common.signer.networkmap.NetworkMapSigner
import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.logging.LoggingContext
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol
import com.r3.enm.servicesapi.networkmap.handlers.LatestUnsignedNetworkMapResponseMessage
import com.r3.enm.servicesapi.networkmap.payload.NetworkMapsData
import com.r3.enm.servicesclients.networkmap.NetworkMapProtocolClientDispatcher
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext

/**
 * Marked sharable, so Netty lets one instance sit in several pipelines; the only fields it adds
 * are the signer and the renderer, both fixed at construction.
 */
@ChannelHandler.Sharable
class SigningNetworkMapProtocolClientDispatcher(override val ctx: LoggingContext,
                                                val networkMapSigner: NetworkMapSigner? = null) : NetworkMapProtocolClientDispatcher(ctx) {
    private val renderer = LoggingRenderer(ctx)

    private fun signNetworkMap(networkMapToSign: NetworkMapsData?) {
        // Nothing is signed unless a public network map is present; a null payload and a payload
        // without a public map both take the else branch.
        if (networkMapToSign?.publicNetworkMap != null) {
            renderer.printLine("Signing network map data")
            try {
                // With no signer configured, the safe call makes this a no-op that follows the log
                // line above.
                networkMapSigner?.signAndPersist(networkMapToSign, true, renderer as Renderer)
            } catch (e: SigningDelayedException) {
                // A delayed signing is reported rather than treated as a failure, and its request
                // id is printed so the result can be looked up later.
                renderer.printLine("Network Map signing hasn't finished yet, please check back later with the following id: ${e.requestId}")
            }
        } else {
            renderer.printLine("There is no unsigned network map to sign")
        }
    }

    override fun channelRead0(ctx: ChannelHandlerContext?, msg: NSSocketMessage<NetworkMapProtocol>?) {
        if (msg == null) return
        try {
            when (msg) {
                is LatestUnsignedNetworkMapResponseMessage -> {
                    // Signing starts only when the inherited handleMsg returns true for this
                    // response.
                    if (handleMsg(msg)) {
                        signNetworkMap(msg.networkMapsData)
                    }
                }
                else -> super.channelRead0(ctx, msg)
            }
        } catch (e: Exception) {
            // A positive id ties the message to a request this client sent, so the exception marks
            // that pending request as failed instead of only being logged.
            if (msg.id > 0) { //it's a response to my message
                dequeue(msg.id)!!.setFailure(e)
            } else {
                renderer.printLine("Failed to process network map message: ${e.message}")
            }
        }
    }
}
