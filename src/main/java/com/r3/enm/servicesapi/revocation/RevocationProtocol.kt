/*
 * Maps each revocation message kind to the function that rebuilds that message from a Netty
 * buffer, and deserialize simply calls that function. Request constants are each followed directly
 * by their response constant. A constant's ordinal is its position in this list, so adding
 * constants only at the end keeps the ordinals of the existing ones unchanged.
 */
package com.r3.enm.servicesapi.revocation

import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.servicesapi.revocation.handlers.ApprovedCertificateRevocationRequestsResponseMessage
import com.r3.enm.servicesapi.revocation.handlers.ApprovedCertificateRevocationRequestsRetrievalMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlRetrievalMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlRetrievalResponseMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlSubmissionMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlSubmissionResponse
import com.r3.enm.servicesapi.revocation.handlers.RevocationPingMessage
import com.r3.enm.servicesapi.revocation.handlers.RevocationPingResponse
import io.netty.buffer.ByteBuf

/**
 * The messages between the revocation service and its clients; each reads its body with
 * [fromStream] once its type has been identified by its ordinal.
 */
enum class RevocationProtocol(val fromStream: (ByteBuf) -> NSSocketMessage<*>) {
    /**
     * Each lambda defers to the companion reader of its message class, so the reader must consume
     * exactly the bytes that the class's toStream wrote.
     */
    CRL_RETRIEVE({ b -> CrlRetrievalMessage.fromStream(b) }),
    CRL_RETRIEVE_RESPONSE({ b -> CrlRetrievalResponseMessage.fromStream(b) }),
    CRL_SUBMIT({ b -> CrlSubmissionMessage.fromStream(b) }),
    CRL_SUBMIT_RESPONSE({ b -> CrlSubmissionResponse.fromStream(b) }),
    APPROVED_CRRS({ b -> ApprovedCertificateRevocationRequestsRetrievalMessage.fromStream(b) }),
    APPROVED_CRRS_RESPONSE({ b -> ApprovedCertificateRevocationRequestsResponseMessage.fromStream(b) }),
    /**
     * The ping request has no body, so its reader consumes no bytes.
     */
    PING({ b -> RevocationPingMessage.fromStream(b) }),
    PING_RESPONSE({ b -> RevocationPingResponse.fromStream(b) });

    /**
     * Reads from the buffer's current reader index onward, so whatever identified the message type
     * must already have been consumed.
     */
    fun deserialize(b: ByteBuf): NSSocketMessage<*> = fromStream(b)
}
