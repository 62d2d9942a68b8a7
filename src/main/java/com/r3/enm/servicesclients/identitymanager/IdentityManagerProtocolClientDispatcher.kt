/*
 * Sets up the client-side Netty dispatcher for the identity manager protocol. It is built with a
 * fixed name, a log wrapper tagged "IM Client" and the caller's logging context. It also passes a
 * list of message and response classes to the base dispatcher. All routing behaviour comes from
 * AbstractNSNettyClientDispatcher; this class only supplies those constructor arguments. Through
 * ENMLoggable it exposes the same ctx it received.
 */
package com.r3.enm.servicesclients.identitymanager

import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.core.sockets.client.AbstractNSNettyClientDispatcher
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.servicesapi.identitymanager.IdentityManagerProtocol
import com.r3.enm.servicesapi.identitymanager.handlers.AddNodeToPrivateNetworkMessage
import com.r3.enm.servicesapi.identitymanager.handlers.AddNodeToPrivateNetworkResponse
import com.r3.enm.servicesapi.identitymanager.handlers.ApprovedCertificateSigningRequestsResponse
import com.r3.enm.servicesapi.identitymanager.handlers.CertificateSubmissionResponse
import com.r3.enm.servicesapi.identitymanager.handlers.DoormanPingResponse
import com.r3.enm.servicesapi.identitymanager.handlers.NewPrivateNetworkMessage
import com.r3.enm.servicesapi.identitymanager.handlers.NewPrivateNetworkResponse
import com.r3.enm.servicesapi.identitymanager.handlers.RetrievePrivateNetworkMappingMessage
import com.r3.enm.servicesapi.identitymanager.handlers.RetrievePrivateNetworkMappingResponse
import com.r3.enm.servicesapi.identitymanager.handlers.RetrieveValidCertificatePathRequestMessage
import com.r3.enm.servicesapi.identitymanager.handlers.RetrieveValidCertificatePathRequestResponse

import io.netty.channel.ChannelHandler

/**
 * Netty lets a handler instance sit in more than one channel pipeline only when it carries this
 * annotation. Any state added to this class is therefore shared by every channel that uses it. The
 * class list passed below names only some request messages.
 * ApprovedCertificateSigningRequestsRetrievalMessage, CertificateSubmissionMessage and
 * DoormanPingMessage are absent, while their responses are listed.
 */
@ChannelHandler.Sharable
class IdentityManagerProtocolClientDispatcher(override val ctx: LoggingContext) : AbstractNSNettyClientDispatcher<NSSocketMessage<IdentityManagerProtocol>>(
        "Identity Manager client dispatcher",
        NSNettyLogWrapper(ctx, "IM Client"),
        NewPrivateNetworkMessage::class.java,
        NewPrivateNetworkResponse::class.java,
        RetrievePrivateNetworkMappingMessage::class.java,
        RetrievePrivateNetworkMappingResponse::class.java,
        AddNodeToPrivateNetworkMessage::class.java,
        AddNodeToPrivateNetworkResponse::class.java,
        ApprovedCertificateSigningRequestsResponse::class.java,
        CertificateSubmissionResponse::class.java,
        DoormanPingResponse::class.java,
        RetrieveValidCertificatePathRequestMessage::class.java,
        RetrieveValidCertificatePathRequestResponse::class.java
), ENMLoggable
