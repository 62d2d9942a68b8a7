package com.r3.enm.servicesapi.networkmap.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol

import io.netty.buffer.ByteBuf

/**
 * Answered by [NetworkMapPingResponse]. The request carries no body, so nothing is written here.
 */
class NetworkMapPingMessage : NSSocketMessageResponds<NetworkMapProtocol>(NetworkMapProtocol.PING) {
    override fun toStream(b: ByteBuf) {
    }
}
