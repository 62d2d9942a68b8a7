/*
 * Encodes a report of a configuration's status for a zone as an 8-byte config id, then the
 * length-prefixed UTF-8 zone token, then the length-prefixed status name. fromStream decodes these
 * fields in the same order.
 */
package com.r3.enm.servicesapi.zone.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.model.ConfigurationStatus
import com.r3.enm.servicesapi.zone.ZoneProtocol

import io.netty.buffer.ByteBuf

import kotlin.text.Charsets

class ConfigStatusUpdateMessage(val configId : Long, val zoneToken : String, val status : ConfigurationStatus)
    : NSSocketMessageResponds<ZoneProtocol>(ZoneProtocol.UPDATE_CONFIG_STATUS) {

    override fun toStream(b: ByteBuf) {
        b.writeLong(configId)
        b.writeInt(zoneToken.toByteArray(Charsets.UTF_8).size)
        b.writeCharSequence(zoneToken, Charsets.UTF_8)
        // The prefix is the name's char count, which equals its byte count only while the enum
        // names are ASCII.
        b.writeInt(status.name.length)
        b.writeCharSequence(status.name, Charsets.UTF_8)
    }

    companion object {
        fun fromStream(b: ByteBuf) : ConfigStatusUpdateMessage {
            val configId = b.readLong()
            val size = b.readInt()
            // Arguments evaluate left to right, so the token is read before the status length.
            // valueOf throws if the name is not a ConfigurationStatus constant.
            return ConfigStatusUpdateMessage(configId, b.readCharSequence(size, Charsets.UTF_8).toString(), ConfigurationStatus.valueOf(b.readCharSequence(b.readInt(), Charsets.UTF_8).toString()))
        }
    }
}
