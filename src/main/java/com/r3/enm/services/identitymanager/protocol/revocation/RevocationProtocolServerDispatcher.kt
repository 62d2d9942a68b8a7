/*
 * Handles decoded revocation socket messages and answers each one on the same channel. CRL
 * retrieval reads the stored list for the issuer, and approved-CRR retrieval collects requests
 * from the workflow. A CRL submission first saves the list and then marks each revoked request as
 * done. A ping returns the server's current time. The handler is marked sharable, so one instance
 * can sit in several channel pipelines, and it keeps only its constructor references as fields.
 */
package com.r3.enm.services.identitymanager.protocol.revocation

import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.core.sockets.server.NSNettyServerDispatcher
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.model.CertificateRevocationRequest
import com.r3.enm.nspersistence.CertificateRevocationListStorage
import com.r3.enm.servicesapi.revocation.RevocationProtocol
import com.r3.enm.servicesapi.revocation.handlers.ApprovedCertificateRevocationRequestsResponseMessage
import com.r3.enm.servicesapi.revocation.handlers.ApprovedCertificateRevocationRequestsRetrievalMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlRetrievalMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlRetrievalResponseMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlSubmissionMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlSubmissionResponse
import com.r3.enm.servicesapi.revocation.handlers.RevocationPingMessage
import com.r3.enm.servicesapi.revocation.handlers.RevocationPingResponse
import com.r3.enm.workflow.api.CrrWorkflow
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import java.time.Instant

/**
 * Class that dispatches network socket messages - that contain revocation protocol messages - to the CRL storage and the CRR workflow.
 */
@ChannelHandler.Sharable
internal class RevocationProtocolServerDispatcher(
        private val crlStorage: CertificateRevocationListStorage,
        private val crrWorkflow: CrrWorkflow,
        override val ctx: LoggingContext
) : NSNettyServerDispatcher<NSSocketMessage<RevocationProtocol>>("Revocation Server Dispatcher", NSNettyLogWrapper(ctx, "Revocation Server")), ENMLoggable {

    override fun channelRead0(ctx: ChannelHandlerContext, msg: NSSocketMessage<RevocationProtocol>?) {
        // A null message is dropped without a reply or a log entry.
        if (msg == null) return
        try {
            when (msg) {
                is CrlRetrievalMessage -> {
                    getLogger().debug { "Received CRL retrieval message: $msg" }
                    val crl = crlStorage.getCertificateRevocationList(msg.issuer)
                    reply(ctx, msg, CrlRetrievalResponseMessage(crl))
                }
                is ApprovedCertificateRevocationRequestsRetrievalMessage -> {
                    getLogger().debug { "Received approved CRR retrieval message: $msg" }
                    // Each approved workflow item's request is cast to
                    // CertificateRevocationRequest, and the set drops equal duplicates. A failed
                    // cast goes to the outer catch, so the client gets no reply.
                    val requests = crrWorkflow.approvedWorkflowRequests.map { it.request as CertificateRevocationRequest }.toSet()
                    reply(ctx, msg, ApprovedCertificateRevocationRequestsResponseMessage(requests))
                }
                is CrlSubmissionMessage -> {
                    getLogger().debug { "Received CRL submission message: $msg" }

                    // Stays null on success, so a response carrying null tells the submitter that
                    // storage and workflow updates both succeeded.
                    var errorMessage: String? = null

                    /* Any failure while storing the CRL or updating the CRRs is logged and sent back to the submitter
                       in the response message. */
                    try {
                        // If saving the CRL throws, no request is marked as done. If marking fails
                        // partway, the CRL and any requests marked earlier stay as they are.
                        val submission = msg.submission
                        //1. Save crl to storage
                        crlStorage.saveCertificateRevocationList(
                                crl = submission.list,
                                issuer = msg.issuer,
                                signedBy = submission.signer,
                                verificationDate = submission.revocationTime
                        )
                        // 2. Mark the revoked crrs as done in the workflow
                        msg.revokedRequests.forEach { e -> crrWorkflow.markAsDone(e, submission.signer) }

                    } catch (e: Exception) {
                        errorMessage = e.message
                        getLogger().error("Exception whilst submitting signed CRL network: $errorMessage")
                    }
                    // The submission branch always replies, whether or not the inner block failed.
                    reply(ctx, msg, CrlSubmissionResponse(errorMessage))
                }
                is RevocationPingMessage -> {
                    // The time is taken on the server when the ping is handled.
                    val instant = Instant.now()
                    reply(ctx, msg, RevocationPingResponse(instant))
                }
                else -> getLogger().error("Unknown message type:${msg.protocol.ordinal} - nsMessage:${msg.getId()}")
            }
        } catch (e: Exception) {
            // Failures outside the submission branch, including a failed reply, are only logged,
            // and the client gets no response.
            getLogger().error("Error while handling socket client message $msg: ${e.message}")
        }
    }
}
