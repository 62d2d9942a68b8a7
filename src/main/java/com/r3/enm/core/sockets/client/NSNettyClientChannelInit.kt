/*
 * Created once per client, it gives each new outbound channel the shared socket pipeline, with
 * client-side TLS and the client's dispatcher.
 */
package com.r3.enm.core.sockets.client

import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.sockets.addSocketHandlers
import com.r3.enm.core.socketsapi.NSNettyLogger
import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelInitializer
import io.netty.channel.socket.SocketChannel

/**
 * Sets up the client's channel: client-side TLS if configured, framing, codec, dispatcher.
 */
class NSNettyClientChannelInit(
        private val config: SocketConfig,
        private val dispatcher: NSNettyClientDispatcher<*>,
        private val streamToProtocol: (Int, ByteBuf) -> NSSocketMessage<*>,
        private val logger: NSNettyLogger
) : ChannelInitializer<SocketChannel>() {
    /**
     * Built once when the initializer is created, so the key and trust stores are read then and
     * any error in them shows up at construction. It is null when no sslConfig is set, which
     * leaves the pipeline without TLS.
     */
    private val sslContext = config.sslConfig?.toSslContext(forServer = false)

    override fun initChannel(ch: SocketChannel) {
        logger.debug { "Channel opened to ${ch.remoteAddress()}" }
        // The same dispatcher instance is added to every channel this initializer sets up.
        ch.pipeline().addSocketHandlers(sslContext, config, streamToProtocol, dispatcher)
    }
}
