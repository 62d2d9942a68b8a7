package com.r3.enm.servicesapi.networkmap.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol

import io.netty.buffer.ByteBuf

/**
 * Asks for the current parameters update, answered by [CurrentNetworkParametersUpdateResponseMessage]. The request carries no body, so nothing is written here.
 */
class CurrentNetworkParametersUpdateRetrievalMessage : NSSocketMessageResponds<NetworkMapProtocol>(NetworkMapProtocol.CURRENT_NETWORK_PARAMETERS_UPDATE) {
    override fun toStream(b: ByteBuf) {
    }
}
