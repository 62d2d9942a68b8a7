/*
 * Encodes and decodes the identity manager's reply to a certificate submission as one
 * length-prefixed UTF-8 string.
 */
package com.r3.enm.servicesapi.identitymanager.handlers

import com.r3.enm.core.sockets.NSSocketMessageNoResponse
import com.r3.enm.servicesapi.identitymanager.IdentityManagerProtocol
import io.netty.buffer.ByteBuf

/**
 * The answer to a certificate submission: null on success, else why it was refused.
 */
class CertificateSubmissionResponse(val errorMessage: String?) : NSSocketMessageNoResponse<IdentityManagerProtocol>(IdentityManagerProtocol.CERTIFICATE_SUBMISSION_RESPONSE) {
    override fun toStream(b: ByteBuf) {
        // Null and an empty string both go out as length 0, so an empty message reads back as
        // null, which means success.
        val bytes = errorMessage?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        b.writeInt(bytes.size)
        b.writeBytes(bytes)
    }

    companion object {
        fun fromStream(b: ByteBuf): CertificateSubmissionResponse {
            val size = b.readInt()
            return CertificateSubmissionResponse(if (size > 0) b.readCharSequence(size, Charsets.UTF_8).toString() else null)
        }
    }
}
