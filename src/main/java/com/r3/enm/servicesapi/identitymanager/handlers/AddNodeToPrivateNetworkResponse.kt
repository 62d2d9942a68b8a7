/*
 * Carries an optional error for the add-node request. It is written as an int UTF-8 byte count
 * followed by the bytes, and a count of zero means no error.
 */
package com.r3.enm.servicesapi.identitymanager.handlers

import com.r3.enm.core.sockets.NSSocketMessageNoResponse
import com.r3.enm.servicesapi.identitymanager.IdentityManagerProtocol

import io.netty.buffer.ByteBuf

@Deprecated("Private network maps are no longer supported")
class AddNodeToPrivateNetworkResponse(val errorMessage: String?) : NSSocketMessageNoResponse<IdentityManagerProtocol>(IdentityManagerProtocol.ADD_NODE_TO_PRIVATE_NETWORK_RESPONSE) {

    companion object {
        fun fromStream(b: ByteBuf): AddNodeToPrivateNetworkResponse {

            val messageLen = b.readInt()
            // An empty errorMessage is written as 0, so it comes back as null.
            val message = if (messageLen > 0) {
                b.readCharSequence(messageLen, Charsets.UTF_8).toString()
            } else {
                null
            }

            return AddNodeToPrivateNetworkResponse(message)
        }
    }

    override fun toStream(b: ByteBuf) {
        if (errorMessage == null) {
            b.writeInt(0)
        } else {
            // This writes a byte count, not a string length, because readCharSequence consumes
            // bytes: "é" is one char but two UTF-8 bytes.
            b.writeInt(errorMessage.toByteArray(Charsets.UTF_8).size)
            b.writeCharSequence(errorMessage, Charsets.UTF_8)
        }
    }
}
