package com.r3.enm.servicesapi.revocation.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.servicesapi.revocation.RevocationProtocol
import io.netty.buffer.ByteBuf

/**
 * Asks for the approved revocation requests that wait to be signed into a CRL. It has no body.
 */
class ApprovedCertificateRevocationRequestsRetrievalMessage : NSSocketMessageResponds<RevocationProtocol>(
        protocol = RevocationProtocol.APPROVED_CRRS
) {
    override fun toStream(b: ByteBuf) = Unit

    companion object {
        fun fromStream(b: ByteBuf) = ApprovedCertificateRevocationRequestsRetrievalMessage()
    }
}
