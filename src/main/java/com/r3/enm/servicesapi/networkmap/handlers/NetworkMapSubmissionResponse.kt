package com.r3.enm.servicesapi.networkmap.handlers

import com.r3.enm.core.sockets.NSSocketMessageNoResponse
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol
import io.netty.buffer.ByteBuf
import kotlin.text.Charsets.UTF_8

/**
 * @property errorMessage Null when the network map submission succeeded, otherwise the server's error.
 */
class NetworkMapSubmissionResponse(val errorMessage: String?) : NSSocketMessageNoResponse<NetworkMapProtocol>(NetworkMapProtocol.NETWORK_MAP_SUBMISSION_RESPONSE) {

    /**
     * Length 0 stands for a null message, so an empty errorMessage is written the same way and
     * decodes as null.
     */
    override fun toStream(b: ByteBuf) {
        if (errorMessage == null) {
            b.writeInt(0)
        } else {
            // Length prefix is the UTF-8 byte count, matching readCharSequence on the receiving side
            b.writeInt(errorMessage.toByteArray(UTF_8).size)
            b.writeCharSequence(errorMessage, UTF_8)
        }
    }

    companion object {
        fun fromStream(b: ByteBuf): NetworkMapSubmissionResponse {
            val errorMessageLen = b.readInt()
            val errorMessage = if (errorMessageLen > 0) b.readCharSequence(errorMessageLen, UTF_8).toString() else null
            return NetworkMapSubmissionResponse(errorMessage)
        }
    }
}
