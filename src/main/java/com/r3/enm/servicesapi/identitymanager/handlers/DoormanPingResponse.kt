/*
 * Decodes a doorman ping reply whose payload is a single long of epoch milliseconds, exposed as
 * receivedAt.
 */
package com.r3.enm.servicesapi.identitymanager.handlers

import com.r3.enm.core.sockets.handlers.PingResponse
import com.r3.enm.servicesapi.identitymanager.IdentityManagerProtocol

import io.netty.buffer.ByteBuf

import java.time.Instant

/**
 * Representation of a Doorman Ping Response.
 */
data class DoormanPingResponse(override val receivedAt: Instant) : PingResponse<IdentityManagerProtocol>(IdentityManagerProtocol.PING_RESPONSE, receivedAt = receivedAt) {
    companion object {
        fun fromStream(b: ByteBuf): PingResponse<IdentityManagerProtocol> {
            // A read value of 1500 gives an Instant 1.5 seconds after the epoch.
            return DoormanPingResponse(Instant.ofEpochMilli(b.readLong()))
        }
    }
}
