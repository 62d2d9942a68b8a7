/*
 * Carries a set of approved certificate revocation requests as one Corda-serialized blob, tagged
 * APPROVED_CRRS_RESPONSE. toStream writes the serialized set with no length prefix, and fromStream
 * reads it back from the same buffer.
 */
package com.r3.enm.servicesapi.revocation.handlers

import com.r3.enm.core.sockets.NSSocketMessageNoResponse
import com.r3.enm.model.CertificateRevocationRequest
import com.r3.enm.servicesapi.revocation.RevocationProtocol
import io.netty.buffer.ByteBuf
import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize

class ApprovedCertificateRevocationRequestsResponseMessage(val data: Set<CertificateRevocationRequest>)
    : NSSocketMessageNoResponse<RevocationProtocol>(
        protocol = RevocationProtocol.APPROVED_CRRS_RESPONSE
) {
    override fun toStream(b: ByteBuf) {
        // No length is written, so the message body must be exactly the serialized set.
        b.writeBytes(data.serialize().bytes)
    }

    companion object {
        fun fromStream(b: ByteBuf): ApprovedCertificateRevocationRequestsResponseMessage {
            // Takes every readable byte, so the buffer must hold only this message's body. An
            // empty or cut-short body cannot be deserialized into the set.
            val bytes = ByteArray(b.readableBytes()).also {
                b.readBytes(it)
            }
            return ApprovedCertificateRevocationRequestsResponseMessage(
                    bytes.deserialize<Set<CertificateRevocationRequest>>()
            )
        }
    }
}
