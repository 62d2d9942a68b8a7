package com.r3.enm.servicesclients.zone

import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.sockets.client.NSNettyClient
import com.r3.enm.core.sockets.client.NSSocketMessagePromise
import com.r3.enm.core.socketsapi.NSNettyLogger
import com.r3.enm.model.ConfigurationStatus
import com.r3.enm.servicesapi.zone.ZoneProtocol
import com.r3.enm.servicesapi.zone.handlers.ConfigRequestMessage
import com.r3.enm.servicesapi.zone.handlers.ConfigResponseMessage
import com.r3.enm.servicesapi.zone.handlers.ConfigStatusUpdateMessage
import com.r3.enm.servicesapi.zone.handlers.NetworkParametersRequestMessage
import com.r3.enm.servicesapi.zone.handlers.NetworkParametersResponseMessage
import com.r3.enm.servicesapi.zone.handlers.ZonePingMessage
import com.r3.enm.servicesapi.zone.handlers.ZonePingResponse
import com.r3.enm.servicesclients.ping.ENMServiceClient
import java.net.SocketAddress
import net.corda.core.internal.uncheckedCast

/**
 * TCP/IP Netty client connected to the ENM Zone Server.
 *
 * @param remoteAddress Zone Server IP address and port
 * @param config Netty socket configuration
 */
class ZoneServiceClient(remoteAddress: SocketAddress, config: SocketConfig, ctx: NSNettyLogger) :
        NSNettyClient(
                remoteAddress,
                ZoneProtocolClientDispatcher(ctx),
                { ordinal, buf -> ZoneProtocol.values()[ordinal].fromStream(buf) }, // decoder of a message
                ctx,
                config
        ),
        ENMServiceClient<ZonePingResponse> {

    /**
     * RPC method to ping Zone Server.
     */
    override fun pingServer(): NSSocketMessagePromise<ZonePingResponse> {
        // The cast is unchecked, so the promise is only assumed to carry a ZonePingResponse; a
        // different reply type would surface where its value is used, not here.
        return uncheckedCast(writeAndRead(ZonePingMessage()))
    }

    /**
     * RPC method to request a fresh NMS configuration from the Zone Server.
     *
     * @param zoneToken Zone token
     */
    fun requestNewServiceConfiguration(zoneToken: String): NSSocketMessagePromise<ConfigResponseMessage> {
        // The reply type must stay registered with ZoneProtocolClientDispatcher, which lists
        // ConfigResponseMessage among the messages it handles.
        return uncheckedCast(writeAndRead(ConfigRequestMessage(zoneToken)))
    }

    /**
     * RPC method to notify Zone Server about configration's status.
     *
     * @param configId configuration ID
     * @param zoneToken Zone Token
     * @param status configuration status with additional information about its deployment
     */
    fun updateConfigDeploymentStatus(configId: Long, zoneToken: String, status: ConfigurationStatus) {
        // Sent with write rather than writeAndRead, so nothing confirms delivery; the dispatcher
        // registers no reply type for a status update.
        write(ConfigStatusUpdateMessage(configId, zoneToken, status))
    }

    /**
     * RPC method to obtain the network parameters for a network (zone).
     *
     * @param zoneToken Zone token
     */
    fun requestNetworkParameters(zoneToken: String): NSSocketMessagePromise<NetworkParametersResponseMessage> {
        // As with the other requests, the promise type is asserted by an unchecked cast rather
        // than verified.
        return uncheckedCast(writeAndRead(NetworkParametersRequestMessage(zoneToken)))
    }
}
