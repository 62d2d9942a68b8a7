package com.r3.enm.services.identitymanager.protocol.issuance

import com.r3.enm.servicesapi.identitymanager.IdentityManagerProtocol
import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.sockets.server.NSNettyServer
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.CertificateSigningRequestStorage
import com.r3.enm.workflow.api.CsrWorkflow

/**
 * Socket server that handles doorman protocol messages via [DoormanProtocolServerDispatcher].
 *
 * @param port port the server listens on
 * @param csrWorkflow workflow used to retrieve approved requests and submit certificates
 */
class DoormanSocketServer(port: Int,
                          csrWorkflow: CsrWorkflow,
                          csrStorage: CertificateSigningRequestStorage,
                          config: SocketConfig,
                          override val ctx: LoggingContext) : NSNettyServer(port,
    DoormanProtocolServerDispatcher(csrWorkflow, csrStorage, ctx),
    { i, b -> IdentityManagerProtocol.values()[i].fromStream(b) },
    NSNettyLogWrapper(ctx, "IMServer"),
    config
), ENMLoggable
