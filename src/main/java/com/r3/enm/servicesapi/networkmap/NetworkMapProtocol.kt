/*
 * Maps each network-map message type to a decoder that turns a message body into its object. Each
 * message class passes its own entry to its base constructor, so one entry both names the class's
 * type and rebuilds the class on receipt. Entries come in pairs, each request directly before its
 * response, so requests have even ordinals and responses odd ones.
 */
package com.r3.enm.servicesapi.networkmap

import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.servicesapi.networkmap.handlers.CurrentNetworkParametersUpdateResponseMessage
import com.r3.enm.servicesapi.networkmap.handlers.CurrentNetworkParametersUpdateRetrievalMessage
import com.r3.enm.servicesapi.networkmap.handlers.LatestNetworkParametersResponseMessage
import com.r3.enm.servicesapi.networkmap.handlers.LatestNetworkParametersRetrievalMessage
import com.r3.enm.servicesapi.networkmap.handlers.LatestUnsignedNetworkMapResponseMessage
import com.r3.enm.servicesapi.networkmap.handlers.LatestUnsignedNetworkMapRetrievalMessage
import com.r3.enm.servicesapi.networkmap.handlers.LatestUnsignedNetworkParametersResponseMessage
import com.r3.enm.servicesapi.networkmap.handlers.LatestUnsignedNetworkParametersRetrievalMessage
import com.r3.enm.servicesapi.networkmap.handlers.NetworkMapPingMessage
import com.r3.enm.servicesapi.networkmap.handlers.NetworkMapPingResponse
import com.r3.enm.servicesapi.networkmap.handlers.NetworkMapSubmissionMessage
import com.r3.enm.servicesapi.networkmap.handlers.NetworkMapSubmissionResponse
import com.r3.enm.servicesapi.networkmap.handlers.NetworkMapsResponseMessage
import com.r3.enm.servicesapi.networkmap.handlers.NetworkMapsRetrievalMessage
import com.r3.enm.servicesapi.networkmap.handlers.NetworkParametersSubmissionMessage
import com.r3.enm.servicesapi.networkmap.handlers.NetworkParametersSubmissionResponse
import com.r3.enm.servicesapi.networkmap.handlers.NodeInfoHashesResponseMessage
import com.r3.enm.servicesapi.networkmap.handlers.NodeInfoHashesRetrievalMessage
import com.r3.enm.servicesapi.networkmap.handlers.SwitchFlagDayMessage
import com.r3.enm.servicesapi.networkmap.handlers.SwitchFlagDayResponse

import io.netty.buffer.ByteBuf

/**
 * Each entry decodes the body of its message type from the buffer, after the type itself has been
 * identified. Requests without a body ignore the buffer. The ordinal is the type on the wire, so
 * both ends must share this order.
 */
enum class NetworkMapProtocol(val fromStream: (ByteBuf) -> NSSocketMessage<*>) {
    /**
     * Bodiless requests such as this one build a fresh instance without reading the buffer,
     * matching their empty toStream. If such a request ever gains a body, its entry must call a
     * fromStream instead.
     */
    NETWORK_MAPS({ NetworkMapsRetrievalMessage() }),
    NETWORK_MAPS_RESPONSE({ b -> NetworkMapsResponseMessage.fromStream(b) }),
    NODE_INFO_HASHES({ NodeInfoHashesRetrievalMessage() }),
    NODE_INFO_HASHES_RESPONSE({ b -> NodeInfoHashesResponseMessage.fromStream(b) }),
    LATEST_NETWORK_PARAMETERS({ LatestNetworkParametersRetrievalMessage() }),
    LATEST_NETWORK_PARAMETERS_RESPONSE({ b -> LatestNetworkParametersResponseMessage.fromStream(b) }),
    CURRENT_NETWORK_PARAMETERS_UPDATE({ CurrentNetworkParametersUpdateRetrievalMessage() }),
    CURRENT_NETWORK_PARAMETERS_UPDATE_RESPONSE({ b -> CurrentNetworkParametersUpdateResponseMessage.fromStream(b) }),
    /**
     * From here on, the request entries read a body. The map submission carries a network id and a
     * signed map, the parameters submission carries parameters and a signature, and the switch
     * carries an update id.
     */
    NETWORK_MAP_SUBMISSION({ b -> NetworkMapSubmissionMessage.fromStream(b) }),
    NETWORK_MAP_SUBMISSION_RESPONSE({ b -> NetworkMapSubmissionResponse.fromStream(b) }),
    NETWORK_PARAMETERS_SUBMISSION({ b -> NetworkParametersSubmissionMessage.fromStream(b) }),
    NETWORK_PARAMETERS_SUBMISSION_RESPONSE({ b -> NetworkParametersSubmissionResponse.fromStream(b) }),
    SWITCH_FLAG_DAY({ b -> SwitchFlagDayMessage.fromStream(b) }),
    SWITCH_FLAG_DAY_RESPONSE({ b -> SwitchFlagDayResponse.fromStream(b) }),
    /**
     * Counting the pairs from 0, PING is type 14 and PING_RESPONSE is 15. Inserting an entry above
     * this one would shift both of them and every later type.
     */
    PING({ NetworkMapPingMessage() }),
    PING_RESPONSE({ b -> NetworkMapPingResponse.fromStream(b) }),
    /**
     * New types belong at the end, so that the existing ordinals keep their values at both ends.
     */
    LATEST_UNSIGNED_NETWORK_PARAMETERS({ LatestUnsignedNetworkParametersRetrievalMessage() }),
    LATEST_UNSIGNED_NETWORK_PARAMETERS_RESPONSE({ b -> LatestUnsignedNetworkParametersResponseMessage.fromStream(b) }),
    LATEST_UNSIGNED_NETWORK_MAP({ LatestUnsignedNetworkMapRetrievalMessage() }),
    LATEST_UNSIGNED_NETWORK_MAP_RESPONSE({ b -> LatestUnsignedNetworkMapResponseMessage.fromStream(b) })
}
