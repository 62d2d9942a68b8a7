/*
 * Provides a typed client for the identity manager service over a Netty socket. Each public method
 * builds one request message, sends it with writeAndRead, and returns a promise for the reply. The
 * constructor wires in the shared dispatcher, a decoder that maps an incoming type index to an
 * IdentityManagerProtocol entry, a log wrapper and the socket configuration. Reply types are not
 * checked when a promise is returned, so a mismatch appears only when the result is used.
 */
package com.r3.enm.servicesclients.identitymanager

import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.sockets.client.NSNettyClient
import com.r3.enm.core.sockets.client.NSSocketMessagePromise
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.LoggingContext
import com.r3.enm.servicesapi.identitymanager.IdentityManagerProtocol
import com.r3.enm.servicesapi.identitymanager.handlers.AddNodeToPrivateNetworkMessage
import com.r3.enm.servicesapi.identitymanager.handlers.AddNodeToPrivateNetworkResponse
import com.r3.enm.servicesapi.identitymanager.handlers.ApprovedCertificateSigningRequestsResponse
import com.r3.enm.servicesapi.identitymanager.handlers.ApprovedCertificateSigningRequestsRetrievalMessage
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
import com.r3.enm.servicesclients.ping.ENMServiceClient

import java.net.SocketAddress
import java.security.cert.CertPath
import java.util.UUID

import net.corda.core.crypto.SecureHash
import net.corda.core.identity.CordaX500Name
import net.corda.core.internal.uncheckedCast

/**
 * The decoder treats i as an ordinal of IdentityManagerProtocol. Reordering the enum's entries
 * therefore changes which fromStream handles each index, and an index past the last entry throws.
 */
class IdentityManagerServiceClient(remoteAddress: SocketAddress, config: SocketConfig, ctx: LoggingContext) : NSNettyClient(
        remoteAddress,
        IdentityManagerProtocolClientDispatcher(ctx),
        { i, b -> IdentityManagerProtocol.values()[i].fromStream(b) },
        NSNettyLogWrapper(ctx, "IM Client"),
        config
), ENMServiceClient<DoormanPingResponse> {

    // uncheckedCast only retypes the generic promise. If the server answers with a different
    // message type, a ClassCastException appears where the value is read, not here.
    fun newPrivateNetwork(networkId: UUID, networkName: String, autoEnrol: Boolean): NSSocketMessagePromise<NewPrivateNetworkResponse> {
        return writeAndRead(NewPrivateNetworkMessage(networkId, networkName, autoEnrol)).uncheckedCast()
    }

    fun getPrivateNetworkMapping(publicKeyHash: SecureHash): NSSocketMessagePromise<RetrievePrivateNetworkMappingResponse> {
        return writeAndRead(RetrievePrivateNetworkMappingMessage(publicKeyHash)).uncheckedCast()
    }

    // A null privateNetworkId is passed into the message unchanged; its meaning depends on
    // AddNodeToPrivateNetworkMessage.
    fun addNodeToPrivateNetwork(identity: CordaX500Name, privateNetworkId: UUID?): NSSocketMessagePromise<AddNodeToPrivateNetworkResponse> {
        return writeAndRead(AddNodeToPrivateNetworkMessage(identity, privateNetworkId)).uncheckedCast()
    }

    // The retrieval request takes no arguments, so the reply depends only on server-side state.
    fun getApprovedRequests(): NSSocketMessagePromise<ApprovedCertificateSigningRequestsResponse> {
        return writeAndRead(ApprovedCertificateSigningRequestsRetrievalMessage()).uncheckedCast()
    }

    // requestId, signers and certPath are forwarded unchanged; signers is a single String, not a
    // list.
    fun submitCertificate(requestId: String, signers: String, certPath: CertPath): NSSocketMessagePromise<CertificateSubmissionResponse> {
        return writeAndRead(CertificateSubmissionMessage(requestId, signers, certPath)).uncheckedCast()
    }

    // Fulfils the ENMServiceClient contract, so generic health checks can ping this service with a
    // DoormanPingResponse type.
    override fun pingServer(): NSSocketMessagePromise<DoormanPingResponse> {
        return writeAndRead(DoormanPingMessage()).uncheckedCast()
    }

    // Looks up a certificate path by legal entity name and returns the reply promise unchecked,
    // like the other calls.
    fun getValidCertificatePath(legalEntityName: CordaX500Name): NSSocketMessagePromise<RetrieveValidCertificatePathRequestResponse> {
        return writeAndRead(RetrieveValidCertificatePathRequestMessage(legalEntityName)).uncheckedCast()
    }
}
