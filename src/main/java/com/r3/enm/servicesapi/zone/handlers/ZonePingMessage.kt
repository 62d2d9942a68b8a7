/*
 * Defines the zone-protocol ping request, which carries no body and expects a reply.
 */
package com.r3.enm.servicesapi.zone.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.servicesapi.zone.ZoneProtocol

import io.netty.buffer.ByteBuf

class ZonePingMessage : NSSocketMessageResponds<ZoneProtocol>(ZoneProtocol.PING) {
    /**
     * Writes nothing, so the message on the wire has no payload of its own.
     */
    override fun toStream(b: ByteBuf) {
    }
}
