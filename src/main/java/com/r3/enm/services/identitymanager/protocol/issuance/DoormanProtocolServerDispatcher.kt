/*
 * Routes each incoming doorman protocol socket message to a handler chosen by its concrete type,
 * and writes back one matching response through reply. The three private-network message types get
 * a fixed error response without touching the workflow or storage. Approved-request retrieval and
 * certificate submission go through the CSR workflow, and certificate path lookup goes through CSR
 * storage. Workflow failures are caught, logged and returned in the response's error field rather
 * than thrown. Unrecognized message types are logged and get no reply.
 */
package com.r3.enm.services.identitymanager.protocol.issuance

import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.core.sockets.server.NSNettyServerDispatcher
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.model.CertificateSigningRequest
import com.r3.enm.nspersistence.CertificateSigningRequestStorage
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
import com.r3.enm.workflow.api.CsrWorkflow
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import java.time.Instant

/**
 * Marked sharable so Netty lets one instance serve many channels; it holds only its constructor
 * dependencies and keeps no per-connection state.
 */
@ChannelHandler.Sharable
class DoormanProtocolServerDispatcher(private val csrWorkflow: CsrWorkflow,
                                      private val csrStorage: CertificateSigningRequestStorage,
                                      override val ctx: LoggingContext) : NSNettyServerDispatcher<NSSocketMessage<IdentityManagerProtocol>>("Doorman Server Dispatcher", NSNettyLogWrapper(ctx, "Doorman Server")), ENMLoggable {
    override fun channelRead0(ctx: ChannelHandlerContext, msg: NSSocketMessage<IdentityManagerProtocol>?) {
        // A null message is dropped with no reply and no log entry.
        if (msg == null) return
        when(msg) {
            is NewPrivateNetworkMessage -> {
                logger.info("Handling New Private Network Submission- nsMessage:${msg.id}, networkId:${msg.networkId}")
                // The same fixed text is sent for all three private-network requests, so each of
                // them always gets a response with its error field set.
                val errorMessage = "Private network maps are no longer supported"
                reply(ctx, msg, NewPrivateNetworkResponse(errorMessage))
            }
            is RetrievePrivateNetworkMappingMessage -> {
                logger.info("Handling Private Network Mapping Retrieve Request - nsMessage:${msg.id}, publicKeyHash:${msg.publicKeyHash}")
                val errorMessage = "Private network maps are no longer supported"
                // Echoes the requested key hash back, with a null mapping alongside the error
                // text.
                reply(ctx, msg, RetrievePrivateNetworkMappingResponse(msg.publicKeyHash, null, errorMessage))
            }
            is AddNodeToPrivateNetworkMessage -> {
                logger.info("Handling add node to private network request - nsMessage:${msg.id}, identity:${msg.identity}," +
                    " networkId:${msg.networkId ?: "public network"}")
                val errorMessage = "Private network maps are no longer supported"
                reply(ctx, msg, AddNodeToPrivateNetworkResponse(errorMessage))
            }
            is ApprovedCertificateSigningRequestsRetrievalMessage -> {
                logger.info("Handling approved certificate signing request retrieval nsMessage:${msg.id}")
                var errorMessage: String? = null
                // Any failure is caught here, including a request that is not a
                // CertificateSigningRequest and so fails the cast. In that case requests becomes
                // null and errorMessage holds the text. toSet collapses requests that compare
                // equal.
                val requests = try {
                    csrWorkflow.approvedWorkflowRequests
                        .map { it.request as CertificateSigningRequest }
                        .toSet()
                } catch (e: Exception) {
                    errorMessage = "Error while retrieving approved CSRs: ${e.message}"
                    null
                }
                errorMessage?.let { logger.error(it) }
                // On failure an empty set is sent with the error, so the response never carries a
                // null collection; on success errorMessage stays null.
                reply(ctx, msg, ApprovedCertificateSigningRequestsResponse(requests ?: setOf(), errorMessage))

            }
            is CertificateSubmissionMessage -> {
                logger.info("Handling certificate submission nsMessage:${msg.id}, request ID:${msg.requestId}")
                var errorMessage: String? = null
                try {
                    // The workflow records the certificate path and signers against the given
                    // request ID.
                    csrWorkflow.markAsDone(msg.requestId, msg.certPath, msg.signers)
                } catch (e: Exception) {
                    // Only the exception's message is sent back in the response, not the exception
                    // itself.
                    errorMessage = e.message
                    logger.error("Exception whilst putting a certificate for the CSR: request ID = ${msg.requestId}: $errorMessage")
                }
                reply(ctx, msg, CertificateSubmissionResponse(errorMessage))

            }
            is DoormanPingMessage -> {
                // The ping reply carries the server's current time and is not logged.
                val now = Instant.now()
                reply(ctx, msg, DoormanPingResponse(now))

            }
            is RetrieveValidCertificatePathRequestMessage -> {
                logger.info("Handling certificate chain retrieval request nsMessage:${msg.id}, legal entity name:${msg.legalEntityName}")
                // Unlike the workflow branches, this lookup is not wrapped in try, so an exception
                // from storage propagates out of channelRead0 and no reply is written.
                val certPath = csrStorage.getValidCertificatePath(msg.legalEntityName)
                reply(ctx, msg, RetrieveValidCertificatePathRequestResponse(certPath))
            }
            else -> {
                // Logs the protocol ordinal of the unhandled type; no reply is written, so the
                // sender receives no response.
                logger.error("Unknown message type:${msg.protocol.ordinal} - nsMessage:${msg.id}")
            }

        }
    }
}
