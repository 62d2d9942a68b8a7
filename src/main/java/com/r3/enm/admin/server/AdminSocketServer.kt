/*
 * Runs the admin RPC socket server on the given port, with one shared dispatcher handling every
 * decoded AdminProtocol message.
 */
package com.r3.enm.admin.server

import com.r3.appeng.accounts.client.IdentityVerifier
import com.r3.appeng.accounts.client.PolicyEnforcer
import com.r3.enm.admin.api.Request
import com.r3.enm.admin.api.RpcFunction
import com.r3.enm.admin.api.protocol.AdminProtocol
import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.sockets.server.NSNettyServer
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext

/**
 * The message index read from the stream picks the AdminProtocol constant by ordinal, and that
 * constant decodes the rest of the buffer; an index beyond the enum's range throws.
 */
class AdminSocketServer (
    identityVerifier: IdentityVerifier?,
    policyEnforcer: PolicyEnforcer?,
    port: Int,
    socketConfig: SocketConfig,
    override val ctx: LoggingContext,
    val rpcFunctions: List<RpcFunction<out Request>>

) : NSNettyServer(
        port,
        AdminProtocolServerDispatcher(identityVerifier, policyEnforcer,rpcFunctions,ctx),
        { idx, byteBuf -> AdminProtocol.values()[idx].fromStream(byteBuf) },
        NSNettyLogWrapper(ctx,"AdminProtocolServer"),
        socketConfig
), ENMLoggable
