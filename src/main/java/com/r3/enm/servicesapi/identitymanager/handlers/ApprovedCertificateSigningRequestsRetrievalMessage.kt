package com.r3.enm.servicesapi.identitymanager.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.servicesapi.identitymanager.IdentityManagerProtocol
import io.netty.buffer.ByteBuf

/**
 * Asks for the approved certificate signing requests that wait to be signed. It has no body.
 */
class ApprovedCertificateSigningRequestsRetrievalMessage : NSSocketMessageResponds<IdentityManagerProtocol>(IdentityManagerProtocol.APPROVED_CERTIFICATE_SIGNING_REQUESTS) {
    override fun toStream(b: ByteBuf) = Unit

    companion object {
        fun fromStream(b: ByteBuf) = ApprovedCertificateSigningRequestsRetrievalMessage()
    }
}
