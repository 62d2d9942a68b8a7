/*
 * Encodes the network parameters reply as a UTF-8 byte length followed by the parameter text, and
 * decodes it back. A zero length means no parameters.
 */
package com.r3.enm.servicesapi.zone.handlers

import com.r3.enm.core.sockets.NSSocketMessageNoResponse
import com.r3.enm.servicesapi.zone.ZoneProtocol

import io.netty.buffer.ByteBuf

import kotlin.text.Charsets

data class NetworkParametersResponseMessage(val config: String?) : NSSocketMessageNoResponse<ZoneProtocol>(ZoneProtocol.GET_NETWORK_PARAMETERS_RESPONSE) {
    override fun toStream(b: ByteBuf) {
        // Null and empty text both write only the 0 length, so an empty string arrives as null.
        if (config == null || config.isEmpty()) b.writeInt(0)
        else {
            // The reader expects the length in UTF-8 bytes
            b.writeInt(config.toByteArray(Charsets.UTF_8).size)
            b.writeCharSequence(config, Charsets.UTF_8)
        }
    }

    companion object {
        fun fromStream(b: ByteBuf) : NetworkParametersResponseMessage {
            val size = b.readInt()
            // With size 0 nothing more is read. Any other size consumes exactly that many bytes.
            val content =  when (size) {
                0 -> null
                else -> b.readCharSequence(size, Charsets.UTF_8).toString()
            }
            return NetworkParametersResponseMessage(content)
        }
    }
}
