package com.r3.enm.services.zone.protocol.server

import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.sockets.server.NSNettyServer
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.ZoneStorage
import com.r3.enm.servicesapi.zone.ZoneProtocol

/**
 * This class is responsible for handling the socket client connections to the server and for instantiating all needed components.
 */
class ZoneSocketServer(port: Int, config: SocketConfig, persistentStorage: ZoneStorage, override val ctx: LoggingContext) : NSNettyServer(port,
    ZoneProtocolServerDispatcher(ctx, persistentStorage),
    { msgCode, byteBuf -> ZoneProtocol.values()[msgCode].fromStream(byteBuf) },
    NSNettyLogWrapper(ctx, "Zone Server"), config), ENMLoggable
