/*
 * Maps each zone message kind to a decoder that rebuilds the matching message object from a Netty
 * buffer. Each message class passes its own constant to its base class, so the constant and its
 * fromStream describe the same wire layout. Requests and their responses are separate constants,
 * such as GET_CONFIG and GET_CONFIG_RESPONSE.
 */
package com.r3.enm.servicesapi.zone

import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.servicesapi.zone.handlers.ConfigRequestMessage
import com.r3.enm.servicesapi.zone.handlers.ConfigResponseMessage
import com.r3.enm.servicesapi.zone.handlers.ConfigStatusUpdateMessage
import com.r3.enm.servicesapi.zone.handlers.NetworkParametersRequestMessage
import com.r3.enm.servicesapi.zone.handlers.NetworkParametersResponseMessage
import com.r3.enm.servicesapi.zone.handlers.ZonePingMessage
import com.r3.enm.servicesapi.zone.handlers.ZonePingResponse

import io.netty.buffer.ByteBuf

enum class ZoneProtocol(val fromStream: (ByteBuf) -> NSSocketMessage<*>) {
    /**
     * A ping has no body, so its decoder reads nothing from the buffer.
     */
    PING({ ZonePingMessage() }),
    PING_RESPONSE({ ZonePingResponse.fromStream(it) }),

    GET_CONFIG({ ConfigRequestMessage.fromStream(it) }),
    GET_CONFIG_RESPONSE({ ConfigResponseMessage.fromStream(it) }),
    UPDATE_CONFIG_STATUS({ ConfigStatusUpdateMessage.fromStream(it) }),

    GET_NETWORK_PARAMETERS({ NetworkParametersRequestMessage.fromStream(it) }),
    GET_NETWORK_PARAMETERS_RESPONSE({ NetworkParametersResponseMessage.fromStream(it) })
}
