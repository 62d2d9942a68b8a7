package com.r3.enm.servicesapi.revocation.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.servicesapi.revocation.RevocationProtocol
import io.netty.buffer.ByteBuf

/**
 * Asks the revocation service whether it is up. It has no body.
 */
class RevocationPingMessage : NSSocketMessageResponds<RevocationProtocol>(protocol = RevocationProtocol.PING) {
    override fun toStream(b: ByteBuf) = Unit

    companion object {
        fun fromStream(b: ByteBuf) = RevocationPingMessage()
    }
}
