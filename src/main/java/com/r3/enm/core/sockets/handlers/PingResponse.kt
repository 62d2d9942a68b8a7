/*
 * Ping reply message that expects no response of its own. Its payload is the current
 * epoch-millisecond time, and roundTripTime gives the milliseconds elapsed since receivedAt.
 */
package com.r3.enm.core.sockets.handlers

import com.r3.enm.core.sockets.NSSocketMessageNoResponse
import io.netty.buffer.ByteBuf
import java.time.Duration
import java.time.Instant

abstract class PingResponse<T : Enum<*>>(
    protocol: T,
    id: Int = 0,
    open val receivedAt: Instant
) : NSSocketMessageNoResponse<T>(protocol, id) {
    override fun toStream(b: ByteBuf) {
        b.writeLong(Instant.now().toEpochMilli())
    }

    val roundTripTime: Long get() = Duration.between(receivedAt, Instant.now()).toMillis()
}
