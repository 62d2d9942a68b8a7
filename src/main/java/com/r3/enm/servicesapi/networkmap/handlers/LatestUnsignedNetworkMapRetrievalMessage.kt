package com.r3.enm.servicesapi.networkmap.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol

import io.netty.buffer.ByteBuf

/**
 * Asks for the latest unsigned network map, answered by [LatestUnsignedNetworkMapResponseMessage]. The request carries no body, so nothing is written here.
 */
class LatestUnsignedNetworkMapRetrievalMessage : NSSocketMessageResponds<NetworkMapProtocol>(NetworkMapProtocol.LATEST_UNSIGNED_NETWORK_MAP) {
    override fun toStream(b: ByteBuf) {
    }
}
