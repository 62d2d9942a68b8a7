/*
 * Builds a Netty socket server for the revocation protocol from a port and socket settings. It
 * uses the revocation dispatcher as the handler and gives the base server a decoder that picks the
 * message type by protocol id.
 */
package com.r3.enm.services.identitymanager.protocol.revocation

import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.sockets.server.NSNettyServer
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.CertificateRevocationListStorage
import com.r3.enm.servicesapi.revocation.RevocationProtocol
import com.r3.enm.workflow.api.CrrWorkflow

/**
 * The decoder uses the incoming protocol id as an index into RevocationProtocol.values(), so the
 * wire ids follow the enum's declaration order. An id outside that range throws instead of
 * decoding.
 */
class RevocationSocketServer(
        port: Int,
        crlStorage: CertificateRevocationListStorage,
        crrWorkflow: CrrWorkflow,
        config: SocketConfig,
        override val ctx: LoggingContext
) : NSNettyServer(
        port,
        RevocationProtocolServerDispatcher(crlStorage, crrWorkflow, ctx),
        { protocolId, payload -> RevocationProtocol.values()[protocolId].deserialize(payload) },
        NSNettyLogWrapper(ctx, "Revocation Server"),
        config
), ENMLoggable
