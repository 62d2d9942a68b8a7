/*
 * Decodes the network map protocol's ping reply, whose body is a single long giving the receive
 * time.
 */
package com.r3.enm.servicesapi.networkmap.handlers

import com.r3.enm.core.sockets.handlers.PingResponse
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol
import io.netty.buffer.ByteBuf
import java.time.Instant

class NetworkMapPingResponse(override val receivedAt: Instant) :
        PingResponse<NetworkMapProtocol>(NetworkMapProtocol.PING_RESPONSE, receivedAt = receivedAt) {

    companion object {
        fun fromStream(b: ByteBuf): NetworkMapPingResponse {
            // The long is taken as epoch milliseconds, so 0 gives 1970-01-01T00:00:00Z.
            val instant = Instant.ofEpochMilli(b.readLong())
            return NetworkMapPingResponse(instant)
        }
    }
}
