/*
 * Encodes a CRL_SUBMIT request with an optional issuer, a Corda-serialized
 * CertificateRevocationListSubmission and a serialized set of revoked request strings. The layout
 * is the issuer length and its UTF-8 bytes, then the submission length and its bytes, then the
 * revoked set filling the rest. fromStream must read the fields in exactly this order.
 */
package com.r3.enm.servicesapi.revocation.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketException
import com.r3.enm.servicesapi.revocation.RevocationProtocol
import com.r3.enm.servicesapi.revocation.payload.CertificateRevocationListSubmission
import io.netty.buffer.ByteBuf
import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize

class CrlSubmissionMessage (val issuer: String?, val submission: CertificateRevocationListSubmission,
                            val revokedRequests: Set<String>
) : NSSocketMessageResponds<RevocationProtocol>(
        protocol =  RevocationProtocol.CRL_SUBMIT
) {
    override fun toStream(b: ByteBuf) {
        // Zero length means no issuer, so an empty issuer string decodes as null.
        if (issuer == null) {
            b.writeInt(0)
        } else {
            // Length prefix is the encoded byte count, as read back in fromStream
            b.writeInt(issuer.toByteArray(Charsets.UTF_8).size)
            b.writeCharSequence(issuer, Charsets.UTF_8)
        }
        val submissionBytes = submission.serialize().bytes
        // This length prefix marks where the submission ends and the revoked set begins.
        b.writeInt(submissionBytes.size)
        b.writeBytes(submissionBytes)
        // The last field has no prefix and takes all remaining bytes on read.
        b.writeBytes(revokedRequests.serialize().bytes)
    }

    companion object {
        fun fromStream(b: ByteBuf): CrlSubmissionMessage {
            val size = b.readInt()
            val issuer = if (size > 0) b.readCharSequence(size, Charsets.UTF_8).toString() else null
            val submissionSize = b.readInt()
            val submission = try {
                // Rejects a negative or too large length before allocating. For example, size 500
                // with 200 bytes readable fails here rather than in readBytes.
                require(submissionSize >= 0 && submissionSize <= b.readableBytes()) {
                    "Invalid submission size $submissionSize, ${b.readableBytes()} bytes readable"
                }
                ByteArray(submissionSize).also { b.readBytes(it) }.deserialize<CertificateRevocationListSubmission>()
            } catch (e: Exception) {
                // Failures from the length check and from deserialization, including the
                // IllegalArgumentException from require, are wrapped as
                // NetworkServicesSocketException.
                throw NetworkServicesSocketException("Error while deserializing data: ${e.message}", e)
            }
            // Unlike the submission, this step has no wrapper, so its errors propagate unchanged.
            val revokedRequests = ByteArray(b.readableBytes()).also { b.readBytes(it) }.deserialize<Set<String>>()
            return CrlSubmissionMessage(
                    issuer = issuer,
                    submission =  submission,
                    revokedRequests = revokedRequests
            )
        }
    }
}
