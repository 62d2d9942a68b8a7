/*
 * Encodes a request for a zone's network parameters in the same layout as the config request: a
 * UTF-8 byte length, then the optional zone token.
 */
package com.r3.enm.servicesapi.zone.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.servicesapi.zone.ZoneProtocol

import io.netty.buffer.ByteBuf

import kotlin.text.Charsets

class NetworkParametersRequestMessage(val zoneToken : String?) : NSSocketMessageResponds<ZoneProtocol>(ZoneProtocol.GET_NETWORK_PARAMETERS) {
    override fun toStream(b: ByteBuf) {
        // Null and empty tokens both write length 0, and fromStream turns that back into null.
        if (zoneToken == null) b.writeInt(0)
        else {
            b.writeInt(zoneToken.toByteArray(Charsets.UTF_8).size)
            b.writeCharSequence(zoneToken,  Charsets.UTF_8)
        }
    }

    companion object {
        fun fromStream(b: ByteBuf) : NetworkParametersRequestMessage {
            // The int prefix must be read first, since it gives how many bytes the token takes.
            val size = b.readInt()
            return when (size) {
                0 -> NetworkParametersRequestMessage(null)
                else -> NetworkParametersRequestMessage(b.readCharSequence(size, Charsets.UTF_8).toString())
            }
        }
    }
}
