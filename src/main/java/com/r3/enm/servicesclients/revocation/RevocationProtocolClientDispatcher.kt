/*
 * Configures the Netty dispatcher for the revocation client. It passes its base class a name, a
 * log wrapper tagged "Revocation Client" with the given logging context, and the four revocation
 * response classes: CRL retrieval, approved revocation requests, CRL submission and ping.
 */
package com.r3.enm.servicesclients.revocation

import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.core.sockets.client.AbstractNSNettyClientDispatcher
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.servicesapi.revocation.RevocationProtocol
import com.r3.enm.servicesapi.revocation.handlers.ApprovedCertificateRevocationRequestsResponseMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlRetrievalResponseMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlSubmissionResponse
import com.r3.enm.servicesapi.revocation.handlers.RevocationPingResponse
import io.netty.channel.ChannelHandler

/**
 * Marked sharable so Netty allows one instance in several channel pipelines.
 */
@ChannelHandler.Sharable
class RevocationProtocolClientDispatcher(
        override val ctx: LoggingContext
) : ENMLoggable, AbstractNSNettyClientDispatcher<NSSocketMessage<RevocationProtocol>>(
        "revocation client dispatcher",
        NSNettyLogWrapper(ctx, "Revocation Client"),
        CrlRetrievalResponseMessage::class.java,
        ApprovedCertificateRevocationRequestsResponseMessage::class.java,
        CrlSubmissionResponse::class.java,
        RevocationPingResponse::class.java
)
