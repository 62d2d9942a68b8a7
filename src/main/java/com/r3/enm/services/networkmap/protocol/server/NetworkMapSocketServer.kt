package com.r3.enm.services.networkmap.protocol.server

import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.sockets.server.NSNettyServer
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.NetworkMapStorage
import com.r3.enm.nsrepository.NetworkMapBuilder
import com.r3.enm.nsrepository.NetworkParametersRetriever
import com.r3.enm.nsrepository.NodeInfoRetriever
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol

/**
 * Socket server that handles network map protocol messages (from the Signer, the Angel and other
 * services) via [NetworkMapProtocolServerDispatcher].
 *
 * @param port port the server listens on
 */
class NetworkMapSocketServer(port: Int,
                             networkMapStorage: NetworkMapStorage,
                             nodeInfoRetriever: NodeInfoRetriever,
                             networkParametersRetriever: NetworkParametersRetriever,
                             networkMapBuilder: NetworkMapBuilder,
                             override val ctx: LoggingContext,
                             config: SocketConfig) : NSNettyServer(port,
    NetworkMapProtocolServerDispatcher(networkMapStorage, nodeInfoRetriever, networkParametersRetriever, networkMapBuilder, ctx),
    { i, b -> NetworkMapProtocol.values()[i].fromStream(b) },
    NSNettyLogWrapper(ctx, "NMServer"),
    config
), ENMLoggable
