package com.r3.enm.servicesclients.zone

import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.core.sockets.client.AbstractNSNettyClientDispatcher
import com.r3.enm.core.socketsapi.NSNettyLogger
import com.r3.enm.servicesapi.zone.ZoneProtocol
import com.r3.enm.servicesapi.zone.handlers.ConfigResponseMessage
import com.r3.enm.servicesapi.zone.handlers.NetworkParametersResponseMessage
import com.r3.enm.servicesapi.zone.handlers.ZonePingResponse
import io.netty.channel.ChannelHandler

/**
 * Message dispatcher for the zone protocol messages coming from the zone server.
 *
 * @param ctx Netty logger passed on to the dispatcher
 */
@ChannelHandler.Sharable
class ZoneProtocolClientDispatcher(val ctx: NSNettyLogger) :
        AbstractNSNettyClientDispatcher<NSSocketMessage<ZoneProtocol>>("Zone client dispatcher", ctx,
                ZonePingResponse::class.java,
                ConfigResponseMessage::class.java,
                NetworkParametersResponseMessage::class.java
        )
