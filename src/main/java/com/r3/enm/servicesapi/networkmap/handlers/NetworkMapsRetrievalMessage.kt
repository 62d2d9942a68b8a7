package com.r3.enm.servicesapi.networkmap.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol

import io.netty.buffer.ByteBuf

/**
 * Asks for the current network maps, answered by [NetworkMapsResponseMessage]. The request carries no body, so nothing is written here.
 */
class NetworkMapsRetrievalMessage : NSSocketMessageResponds<NetworkMapProtocol>(NetworkMapProtocol.NETWORK_MAPS) {
    override fun toStream(b: ByteBuf) {
    }
}
