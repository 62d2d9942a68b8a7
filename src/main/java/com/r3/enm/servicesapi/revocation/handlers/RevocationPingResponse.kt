/*
 * Decodes a PING_RESPONSE message whose body is one 8-byte count of epoch milliseconds, and turns
 * it into the receivedAt Instant.
 */
package com.r3.enm.servicesapi.revocation.handlers

import com.r3.enm.core.sockets.handlers.PingResponse
import com.r3.enm.servicesapi.revocation.RevocationProtocol
import io.netty.buffer.ByteBuf
import java.time.Instant

data class RevocationPingResponse(override val receivedAt: Instant) : PingResponse<RevocationProtocol>(
        protocol = RevocationProtocol.PING_RESPONSE,
        receivedAt = receivedAt) {
    companion object {
        fun fromStream(b: ByteBuf): RevocationPingResponse {
            // Reads exactly eight bytes and keeps millisecond precision, so 1500 gives an Instant
            // 1.5 seconds after the epoch.
            val timestamp = Instant.ofEpochMilli(b.readLong())
            return RevocationPingResponse(
                    receivedAt = timestamp)
        }
    }
}
