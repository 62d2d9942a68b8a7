package com.r3.enm.services.networkmap.protocol.server

import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.core.sockets.server.NSNettyServerDispatcher
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.NetworkMapStorage
import com.r3.enm.nsrepository.NetworkMapBuilder
import com.r3.enm.nsrepository.NetworkParametersRetriever
import com.r3.enm.nsrepository.NodeInfoRetriever
import com.r3.enm.nsrepository.toNetworkMapsData
import com.r3.enm.nsrepository.toNetworkParametersData
import com.r3.enm.nsrepository.toParametersUpdateData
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
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import java.time.Instant

/**
 * Answers every request of the [NetworkMapProtocol]. One instance serves all channels, so it keeps
 * per-message data in locals only.
 *
 * A failed retrieval is logged and answered with an empty (null) response, as the retrieval
 * responses carry no error; a failed submission or flag day switch is answered with the
 * exception's message.
 */
@ChannelHandler.Sharable
class NetworkMapProtocolServerDispatcher(private val networkMapStorage: NetworkMapStorage,
                                         private val nodeInfoRetriever: NodeInfoRetriever,
                                         private val networkParametersRetriever: NetworkParametersRetriever,
                                         private val networkMapBuilder: NetworkMapBuilder,
                                         override val ctx: LoggingContext) : NSNettyServerDispatcher<NSSocketMessage<NetworkMapProtocol>>("Network Map Server Dispatcher", NSNettyLogWrapper(ctx, "Network Map Server")), ENMLoggable {
    override fun channelRead0(ctx: ChannelHandlerContext, msg: NSSocketMessage<NetworkMapProtocol>?) {
        // A null message gets no reply.
        if (msg == null) return
        when (msg) {
            is NetworkMapsRetrievalMessage -> {
                logger.info("Handling network maps retrieval nsMessage:${msg.id}")
                // Null when no network map has been signed yet.
                val networkMaps = retrieve(msg, "network maps") {
                    networkMapStorage.networkMaps.takeIf { it.publicNetworkMap != null || it.privateNetworkMaps.isNotEmpty() }?.toNetworkMapsData()
                }
                reply(ctx, msg, NetworkMapsResponseMessage(networkMaps))
            }
            is NodeInfoHashesRetrievalMessage -> {
                logger.info("Handling node info hashes retrieval nsMessage:${msg.id}")
                reply(ctx, msg, NodeInfoHashesResponseMessage(retrieve(msg, "node info hashes") { nodeInfoRetriever.getNodeInfoHashes() }))
            }
            is LatestNetworkParametersRetrievalMessage -> {
                logger.info("Handling latest network parameters retrieval nsMessage:${msg.id}")
                // The latest parameters, signed or not; the data says which.
                val networkParameters = retrieve(msg, "latest network parameters") { networkMapStorage.latestNetworkParameters?.toNetworkParametersData() }
                reply(ctx, msg, LatestNetworkParametersResponseMessage(networkParameters))
            }
            is CurrentNetworkParametersUpdateRetrievalMessage -> {
                logger.info("Handling current network parameters update retrieval nsMessage:${msg.id}")
                val parametersUpdate = retrieve(msg, "current network parameters update") { networkMapStorage.currentParametersUpdate?.toParametersUpdateData() }
                reply(ctx, msg, CurrentNetworkParametersUpdateResponseMessage(parametersUpdate))
            }
            is LatestUnsignedNetworkParametersRetrievalMessage -> {
                logger.info("Handling latest unsigned network parameters retrieval nsMessage:${msg.id}")
                // Null when there is nothing to sign.
                val networkParameters = retrieve(msg, "latest unsigned network parameters") { networkParametersRetriever.getLatestUnsignedNetworkParameters() }
                reply(ctx, msg, LatestUnsignedNetworkParametersResponseMessage(networkParameters))
            }
            is LatestUnsignedNetworkMapRetrievalMessage -> {
                logger.info("Handling latest unsigned network map retrieval nsMessage:${msg.id}")
                // Null when the map built now equals the latest signed one.
                val networkMaps = retrieve(msg, "latest unsigned network map") { networkMapBuilder.getLatestUnsignedNetworkMap() }
                reply(ctx, msg, LatestUnsignedNetworkMapResponseMessage(networkMaps))
            }
            is NetworkMapSubmissionMessage -> {
                logger.info("Handling network map submission nsMessage:${msg.id}, networkId:${msg.networkId ?: "public network"}")
                // The storage verifies the signature and that the map's parameters are signed.
                val errorMessage = submit(msg, "network map") { networkMapStorage.saveNewNetworkMap(msg.networkId, msg.signedNetworkMap) }
                reply(ctx, msg, NetworkMapSubmissionResponse(errorMessage))
            }
            is NetworkParametersSubmissionMessage -> {
                logger.info("Handling network parameters submission nsMessage:${msg.id}, signed:${msg.signature != null}")
                // The storage verifies the signature over the serialized parameters.
                val errorMessage = submit(msg, "network parameters") { networkMapStorage.saveNetworkParameters(msg.networkParameters, msg.signature) }
                reply(ctx, msg, NetworkParametersSubmissionResponse(errorMessage))
            }
            is SwitchFlagDayMessage -> {
                logger.info("Handling flag day switch nsMessage:${msg.id}, update ID:${msg.updateId}")
                val errorMessage = submit(msg, "flag day switch") { networkMapStorage.switchFlagDay(msg.updateId) }
                reply(ctx, msg, SwitchFlagDayResponse(errorMessage))
            }
            is NetworkMapPingMessage -> {
                // Pings are not logged and reply with the server's current time.
                reply(ctx, msg, NetworkMapPingResponse(Instant.now()))
            }
            else -> {
                // Response types and unknown types are only logged. No reply is sent.
                logger.error("Unknown message type:${msg.protocol.ordinal} - nsMessage:${msg.id}")
            }
        }
    }

    /**
     * Runs a retrieval; a failure is logged and gives null, so the caller still gets an answer.
     */
    private fun <T> retrieve(msg: NSSocketMessage<*>, what: String, block: () -> T?): T? = try {
        block()
    } catch (e: Exception) {
        logger.error("Error while retrieving the $what - nsMessage:${msg.id}: ${e.message}", e)
        null
    }

    /**
     * Runs a change; gives null on success, otherwise the exception's message (its class name when
     * it has none, as a null message means success to the caller).
     */
    private fun submit(msg: NSSocketMessage<*>, what: String, block: () -> Unit): String? = try {
        block()
        null
    } catch (e: Exception) {
        logger.error("Error while processing the $what - nsMessage:${msg.id}: ${e.message}", e)
        e.message ?: e.javaClass.name
    }
}
