/*
 * Models the zone ping reply, which records the instant the other side reports, and rebuilds it
 * from a Netty buffer.
 */
package com.r3.enm.servicesapi.zone.handlers

import com.r3.enm.core.sockets.handlers.PingResponse
import com.r3.enm.servicesapi.zone.ZoneProtocol

import io.netty.buffer.ByteBuf

import java.time.Instant

data class ZonePingResponse(
        override val receivedAt: Instant
) : PingResponse<ZoneProtocol>(ZoneProtocol.PING_RESPONSE, receivedAt = receivedAt) {

    companion object {
        fun fromStream(b: ByteBuf): PingResponse<ZoneProtocol> {
            // Reads one 8-byte long as epoch milliseconds. For example, 0 decodes to
            // 1970-01-01T00:00:00Z. A buffer with fewer than 8 readable bytes makes readLong
            // throw.
            val instant = Instant.ofEpochMilli(b.readLong())
            return ZonePingResponse(instant)
        }
    }
}
