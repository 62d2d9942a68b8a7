/*
 * Maps each identity manager message kind to a function that decodes that kind from a Netty
 * ByteBuf into an NSSocketMessage. Requests and their responses sit as adjacent constants. Each
 * message class passes its own constant to its superclass constructor, so one constant both labels
 * an outgoing message and, through fromStream, decodes an incoming one.
 */
package com.r3.enm.servicesapi.identitymanager

import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.servicesapi.identitymanager.handlers.AddNodeToPrivateNetworkMessage
import com.r3.enm.servicesapi.identitymanager.handlers.AddNodeToPrivateNetworkResponse
import com.r3.enm.servicesapi.identitymanager.handlers.ApprovedCertificateSigningRequestsRetrievalMessage
import com.r3.enm.servicesapi.identitymanager.handlers.ApprovedCertificateSigningRequestsResponse
import com.r3.enm.servicesapi.identitymanager.handlers.CertificateSubmissionMessage
import com.r3.enm.servicesapi.identitymanager.handlers.CertificateSubmissionResponse
import com.r3.enm.servicesapi.identitymanager.handlers.DoormanPingMessage
import com.r3.enm.servicesapi.identitymanager.handlers.DoormanPingResponse
import com.r3.enm.servicesapi.identitymanager.handlers.NewPrivateNetworkMessage
import com.r3.enm.servicesapi.identitymanager.handlers.NewPrivateNetworkResponse
import com.r3.enm.servicesapi.identitymanager.handlers.RetrievePrivateNetworkMappingMessage
import com.r3.enm.servicesapi.identitymanager.handlers.RetrievePrivateNetworkMappingResponse
import com.r3.enm.servicesapi.identitymanager.handlers.RetrieveValidCertificatePathRequestMessage
import com.r3.enm.servicesapi.identitymanager.handlers.RetrieveValidCertificatePathRequestResponse

import io.netty.buffer.ByteBuf

/**
 * fromStream returns a star-projected NSSocketMessage, so a caller holding only the constant gets
 * a message without naming its concrete class. Each lambda just forwards to that class's companion
 * fromStream.
 */
enum class IdentityManagerProtocol(val fromStream: (ByteBuf) -> NSSocketMessage<*>) {
    NEW_PRIVATE_NETWORK({ b -> NewPrivateNetworkMessage.fromStream(b) }),
    NEW_PRIVATE_NETWORK_RESPONSE({ b -> NewPrivateNetworkResponse.fromStream(b) }),

    /**
     * Suppresses the deprecation warnings raised by referencing this decoder class inside the
     * lambda.
     */
    @Suppress("DEPRECATION")
    RETRIEVE_PRIVATE_NETWORK_MAPPING({ b -> RetrievePrivateNetworkMappingMessage.fromStream(b) }),

    @Suppress("DEPRECATION")
    RETRIEVE_PRIVATE_NETWORK_MAPPING_RESPONSE({ b -> RetrievePrivateNetworkMappingResponse.fromStream(b) }),
    ADD_NODE_TO_PRIVATE_NETWORK({ b -> AddNodeToPrivateNetworkMessage.fromStream(b) }),
    ADD_NODE_TO_PRIVATE_NETWORK_RESPONSE({ b -> AddNodeToPrivateNetworkResponse.fromStream(b) }),
    APPROVED_CERTIFICATE_SIGNING_REQUESTS({ b -> ApprovedCertificateSigningRequestsRetrievalMessage.fromStream(b) }),
    APPROVED_CERTIFICATE_SIGNING_REQUESTS_RESPONSE({ b -> ApprovedCertificateSigningRequestsResponse.fromStream(b) }),
    CERTIFICATE_SUBMISSION({ b -> CertificateSubmissionMessage.fromStream(b) }),
    CERTIFICATE_SUBMISSION_RESPONSE({ b -> CertificateSubmissionResponse.fromStream(b) }),
    /**
     * DoormanPingResponse.fromStream returns the PingResponse supertype, which still satisfies the
     * lambda's NSSocketMessage result type.
     */
    PING({ b -> DoormanPingMessage.fromStream(b) }),
    PING_RESPONSE({ b -> DoormanPingResponse.fromStream(b) }),
    RETRIEVE_VALID_CERTIFICATE_PATH_REQUEST({ b -> RetrieveValidCertificatePathRequestMessage.fromStream(b) }),
    RETRIEVE_VALID_CERTIFICATE_PATH_REQUEST_RESPONSE({ b -> RetrieveValidCertificatePathRequestResponse.fromStream(b) })
}
