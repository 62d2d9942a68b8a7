package com.r3.enm.servicesapi.networkmap.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol

import io.netty.buffer.ByteBuf

/**
 * Asks for the hashes of the published node infos, answered by [NodeInfoHashesResponseMessage]. The request carries no body, so nothing is written here.
 */
class NodeInfoHashesRetrievalMessage : NSSocketMessageResponds<NetworkMapProtocol>(NetworkMapProtocol.NODE_INFO_HASHES) {
    override fun toStream(b: ByteBuf) {
    }
}
