/*
 * Admin ping reply that carries the instant it was received; fromStream decodes that instant from
 * a single long of epoch milliseconds.
 */
package com.r3.enm.admin.api.handlers

import com.r3.enm.admin.api.protocol.AdminProtocol
import com.r3.enm.core.sockets.handlers.PingResponse

import io.netty.buffer.ByteBuf

import java.time.Instant

data class AdminPingResponse(override val receivedAt: Instant): PingResponse<AdminProtocol>(
        AdminProtocol.PING_RESPONSE,
        receivedAt = receivedAt) {

    companion object {

        fun fromStream(b: ByteBuf): PingResponse<AdminProtocol> {
            // Consumes exactly eight bytes from the buffer and throws if fewer are readable.
            val receivedAt = Instant.ofEpochMilli(b.readLong())
            return AdminPingResponse(receivedAt)
        }

    }
}
