/*
 * Sends requests to the network map service over a Netty connection and returns a promise typed to
 * each expected reply. Every request method builds one protocol message, hands it to writeAndRead
 * and casts the untyped promise to the response class. The cast is unchecked, so the promised type
 * holds only if the reply really is that class. Incoming frames are decoded by the lambda: the
 * index i picks a NetworkMapProtocol entry by ordinal, and that entry's fromStream parses the
 * bytes b. Replies reach their promises through the dispatcher. By default this is a new
 * NetworkMapProtocolClientDispatcher on the same logging context, but a caller may pass a shared
 * or subclassed one.
 */
package com.r3.enm.servicesclients.networkmap

import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.sockets.client.NSNettyClient
import com.r3.enm.core.sockets.client.NSSocketMessagePromise
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol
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
import com.r3.enm.servicesclients.ping.ENMServiceClient
import java.net.SocketAddress
import net.corda.core.internal.DigitalSignatureWithCert
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.internal.uncheckedCast
import net.corda.core.node.NetworkParameters
import net.corda.nodeapi.internal.network.NetworkMap

/**
 * Client to interact with ENM Network Map Service
 */
open class NetworkMapServiceClient(
        remoteAddress: SocketAddress,
        config: SocketConfig,
        override val ctx: LoggingContext,
        clientDispatcher: NetworkMapProtocolClientDispatcher = NetworkMapProtocolClientDispatcher(ctx)
) : NSNettyClient(
        remoteAddress,
        clientDispatcher,
        { i, b -> NetworkMapProtocol.values()[i].fromStream(b) },
        NSNettyLogWrapper(ctx,"NetMap Service Client"),
        config
), ENMServiceClient<NetworkMapPingResponse>, ENMLoggable {

    // The request message takes no arguments, so the whole query is identified by the message type
    // alone.
    fun networkMapsRetrieval(): NSSocketMessagePromise<NetworkMapsResponseMessage> {
        val networkMapsRetrievalMessage: NSSocketMessage<NetworkMapProtocol> = NetworkMapsRetrievalMessage()
        // uncheckedCast only changes the static type; a mismatched reply would fail later, where
        // the value is used as NetworkMapsResponseMessage.
        return uncheckedCast(writeAndRead(networkMapsRetrievalMessage))
    }

    // Asks for node info hashes and types the promise as NodeInfoHashesResponseMessage, which the
    // dispatcher lists among its accepted responses.
    fun nodeInfoHashesRetrieval(): NSSocketMessagePromise<NodeInfoHashesResponseMessage> {
        val nodeInfoHashesRetrievalMessage: NSSocketMessage<NetworkMapProtocol> = NodeInfoHashesRetrievalMessage()
        return uncheckedCast(writeAndRead(nodeInfoHashesRetrievalMessage))
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun latestNetworkParametersRetrieval(): NSSocketMessagePromise<LatestNetworkParametersResponseMessage> {
        val latestNetworkParametersRetrievalMessage: NSSocketMessage<NetworkMapProtocol> = LatestNetworkParametersRetrievalMessage()
        // The explicit type arguments state the same source and target types that inference
        // supplies in the other methods.
        return uncheckedCast<NSSocketMessagePromise<*>, NSSocketMessagePromise<LatestNetworkParametersResponseMessage>>(writeAndRead(latestNetworkParametersRetrievalMessage))
    }

    // Requests the current network parameters update. Like the other requests, it relies on the
    // matching response class being registered with the dispatcher.
    @Suppress("MemberVisibilityCanBePrivate")
    fun currentParametersUpdateRetrieval(): NSSocketMessagePromise<CurrentNetworkParametersUpdateResponseMessage> {
        val currentNetworkParametersUpdateRetrievalMessage: NSSocketMessage<NetworkMapProtocol> = CurrentNetworkParametersUpdateRetrievalMessage()
        return uncheckedCast(writeAndRead(currentNetworkParametersUpdateRetrievalMessage))
    }

    // networkId may be null and is passed as is into the submission message. The reply is handled
    // by the dispatcher's own submission branch, which logs on success.
    fun saveNewNetworkMap(networkId: String?, signedNetworkMap: SignedDataWithCert<NetworkMap>): NSSocketMessagePromise<NetworkMapSubmissionResponse> {
        val networkMapPromose: NSSocketMessage<NetworkMapProtocol> = NetworkMapSubmissionMessage(networkId, signedNetworkMap)
        return uncheckedCast(writeAndRead(networkMapPromose))
    }

    // The signature is nullable, so unsigned parameters can be submitted in the same message
    // alongside the parameters.
    fun saveNetworkParameters(networkParameters: NetworkParameters, signature: DigitalSignatureWithCert?): NSSocketMessagePromise<NetworkParametersSubmissionResponse> {
        val networkParametersSubmissionPromise: NSSocketMessage<NetworkMapProtocol> = NetworkParametersSubmissionMessage(networkParameters, signature)
        return uncheckedCast(writeAndRead(networkParametersSubmissionPromise))
    }

    // updateId is sent unchanged in SwitchFlagDayMessage; the promise completes with the matching
    // SwitchFlagDayResponse.
    fun switchFlagDay(updateId: Long): NSSocketMessagePromise<SwitchFlagDayResponse> {
        val switchFlagDayMessage: NSSocketMessage<NetworkMapProtocol> = SwitchFlagDayMessage(updateId)
        return uncheckedCast(writeAndRead(switchFlagDayMessage))
    }

    // Implements the ENMServiceClient contract, so generic ping code can check this service
    // without knowing its protocol.
    override fun pingServer(): NSSocketMessagePromise<NetworkMapPingResponse> {
        val networkMapServicePingMessage: NSSocketMessage<NetworkMapProtocol> = NetworkMapPingMessage()
        return uncheckedCast(writeAndRead(networkMapServicePingMessage))
    }

    // Fetches the newest parameters that have not yet been signed, as opposed to
    // latestNetworkParametersRetrieval.
    fun latestUnsignedNetworkParametersRetrieval(): NSSocketMessagePromise<LatestUnsignedNetworkParametersResponseMessage> {
        val getLatestUnsignedNetworkParametersMessage: NSSocketMessage<NetworkMapProtocol> = LatestUnsignedNetworkParametersRetrievalMessage()
        return uncheckedCast(writeAndRead(getLatestUnsignedNetworkParametersMessage))
    }

    // This is the only open request method, so subclasses may replace how the unsigned network map
    // is obtained.
    open fun latestUnsignedNetworkMapRetrieval(): NSSocketMessagePromise<LatestUnsignedNetworkMapResponseMessage> {
        val getLatestUnsignedNetworkMapMessage: NSSocketMessage<NetworkMapProtocol> = LatestUnsignedNetworkMapRetrievalMessage()
        return uncheckedCast(writeAndRead(getLatestUnsignedNetworkMapMessage))
    }
}
