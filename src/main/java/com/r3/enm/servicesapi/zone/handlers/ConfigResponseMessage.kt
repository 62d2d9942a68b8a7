/*
 * Encodes the reply to a config request as the config text's UTF-8 byte length, the text, then its
 * 8-byte id, and decodes the same layout. A zero length stands for no config and is followed by no
 * id.
 */
package com.r3.enm.servicesapi.zone.handlers

import com.r3.enm.core.sockets.NSSocketMessageNoResponse
import com.r3.enm.servicesapi.zone.ZoneProtocol

import io.netty.buffer.ByteBuf

import kotlin.text.Charsets

data class ConfigResponseMessage(val configId: Long?, val config: String?) : NSSocketMessageNoResponse<ZoneProtocol>(ZoneProtocol.GET_CONFIG_RESPONSE) {
    override fun toStream(b: ByteBuf) {
        // Null or empty config writes only the 0 length, so configId is not sent and decodes as
        // null.
        if (config == null || config.isEmpty()) b.writeInt(0)
        else {
            // The reader expects the length in UTF-8 bytes
            b.writeInt(config.toByteArray(Charsets.UTF_8).size)
            b.writeCharSequence(config, Charsets.UTF_8)
            // A null id with a config present is sent as 0, so it reads back as 0, not null.
            b.writeLong(configId ?: 0)
        }
    }

    companion object {
        fun fromStream(b: ByteBuf) : ConfigResponseMessage {
            val size = b.readInt()
            val configName = when (size) {
                0 -> null
                else -> b.readCharSequence(size, Charsets.UTF_8).toString()
            }
            // The id is read only after the text and only for a nonzero size, matching the write
            // order.
            val configId = when (size) {
                0 -> null
                else -> b.readLong()
            }
            return ConfigResponseMessage(configId, configName)
        }
    }
}
