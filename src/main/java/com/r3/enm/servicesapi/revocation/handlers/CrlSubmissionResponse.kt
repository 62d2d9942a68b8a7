/*
 * Sends the optional refusal text as a 4-byte length followed by its UTF-8 bytes, and reads it
 * back the same way.
 */
package com.r3.enm.servicesapi.revocation.handlers

import com.r3.enm.core.sockets.NSSocketMessageNoResponse
import com.r3.enm.servicesapi.revocation.RevocationProtocol
import io.netty.buffer.ByteBuf

/**
 * The answer to a CRL submission: null on success, else why it was refused.
 */
class CrlSubmissionResponse(val errorMessage: String?) : NSSocketMessageNoResponse<RevocationProtocol>(
        protocol = RevocationProtocol.CRL_SUBMIT_RESPONSE
) {
    override fun toStream(b: ByteBuf) {
        // An empty errorMessage writes length 0, and fromStream reads that back as null.
        val bytes = errorMessage?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        b.writeInt(bytes.size)
        b.writeBytes(bytes)
    }

    companion object {
        fun fromStream(b: ByteBuf): CrlSubmissionResponse {
            val size = b.readInt()
            // readCharSequence consumes exactly size bytes. For example, "bad" is written with
            // size 3 and read back as three characters.
            return CrlSubmissionResponse(if (size > 0) b.readCharSequence(size, Charsets.UTF_8).toString() else null)
        }
    }
}
