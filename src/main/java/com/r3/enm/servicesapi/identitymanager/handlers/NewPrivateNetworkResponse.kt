/*
 * Carries the outcome of a new private network request, with no reply expected; a null error
 * message means success. The message is written as an int length followed by its UTF-8 bytes.
 */
package com.r3.enm.servicesapi.identitymanager.handlers

import com.r3.enm.core.sockets.NSSocketMessageNoResponse
import com.r3.enm.servicesapi.identitymanager.IdentityManagerProtocol
import io.netty.buffer.ByteBuf
import kotlin.text.Charsets.UTF_8

@Deprecated("Private network maps are no longer supported")
class NewPrivateNetworkResponse(val errorMessage: String?) : NSSocketMessageNoResponse<IdentityManagerProtocol>(IdentityManagerProtocol.NEW_PRIVATE_NETWORK_RESPONSE) {

    override fun toStream(b: ByteBuf) {
        if (errorMessage == null) {
            // Zero marks a null message. fromStream treats any length of zero or less as null, so
            // an empty string also reads back as null.
            b.writeInt(0)
        } else {
            // Length prefix is the UTF-8 byte count, matching readCharSequence on the receiving side
            b.writeInt(errorMessage.toByteArray(UTF_8).size)
            b.writeCharSequence(errorMessage, UTF_8)
        }
    }

    companion object {
        fun fromStream(b: ByteBuf): NewPrivateNetworkResponse {
            val errorMessageLen = b.readInt()
            val errorMessage = if (errorMessageLen > 0) {
                b.readCharSequence(errorMessageLen, UTF_8).toString()
            } else {
                null
            }
            return NewPrivateNetworkResponse(errorMessage)
        }
    }
}
