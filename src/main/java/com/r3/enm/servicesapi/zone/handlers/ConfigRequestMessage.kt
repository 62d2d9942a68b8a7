/*
 * Encodes a request for a zone's configuration as a 4-byte UTF-8 byte length followed by the
 * optional zone token, and decodes that same layout.
 */
package com.r3.enm.servicesapi.zone.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.servicesapi.zone.ZoneProtocol

import io.netty.buffer.ByteBuf

import kotlin.text.Charsets

class ConfigRequestMessage(val zoneToken : String?) : NSSocketMessageResponds<ZoneProtocol>(ZoneProtocol.GET_CONFIG) {
    override fun toStream(b: ByteBuf) {
        // Null is sent as length 0, and fromStream turns 0 back into null.
        if (zoneToken == null) b.writeInt(0)
        else {
            // The length counts UTF-8 bytes, not chars, because fromStream reads that many bytes.
            // For example, "é" is 1 char but 2 bytes.
            b.writeInt(zoneToken.toByteArray(Charsets.UTF_8).size)
            b.writeCharSequence(zoneToken,  Charsets.UTF_8)
        }
    }

    companion object {
        fun fromStream(b: ByteBuf) : ConfigRequestMessage {
            val size = b.readInt()
            return when (size) {
                0 -> ConfigRequestMessage(null)
                else -> ConfigRequestMessage(b.readCharSequence(size, Charsets.UTF_8).toString())
            }
        }
    }
}
