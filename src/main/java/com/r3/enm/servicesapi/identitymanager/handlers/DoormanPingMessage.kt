package com.r3.enm.servicesapi.identitymanager.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.servicesapi.identitymanager.IdentityManagerProtocol
import io.netty.buffer.ByteBuf

/**
 * Asks the identity manager whether it is up. It has no body.
 */
class DoormanPingMessage : NSSocketMessageResponds<IdentityManagerProtocol>(IdentityManagerProtocol.PING) {
    override fun toStream(b: ByteBuf) = Unit

    companion object {
        fun fromStream(b: ByteBuf) = DoormanPingMessage()
    }
}
