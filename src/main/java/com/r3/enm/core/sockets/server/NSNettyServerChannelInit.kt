/*
 * Created once per server, it gives each accepted channel the shared socket pipeline, with
 * server-side TLS and the server's dispatcher.
 */
package com.r3.enm.core.sockets.server

import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.sockets.addSocketHandlers
import com.r3.enm.core.socketsapi.NSNettyLogger
import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelInitializer
import io.netty.channel.socket.SocketChannel

/**
 * Sets up each accepted channel: server-side TLS if configured, framing, codec, dispatcher.
 */
class NSNettyServerChannelInit(
        private val config: SocketConfig,
        private val dispatcher: NSNettyServerDispatcher<*>,
        private val streamToProtocol: (Int, ByteBuf) -> NSSocketMessage<*>,
        private val logger: NSNettyLogger
) : ChannelInitializer<SocketChannel>() {
    /**
     * Built once when the initializer is created, so the key and trust stores are read then and
     * any error in them shows up at construction. It is null when no sslConfig is set, which
     * leaves accepted channels without TLS.
     */
    private val sslContext = config.sslConfig?.toSslContext(forServer = true)

    override fun initChannel(ch: SocketChannel) {
        logger.debug { "Accepted connection from ${ch.remoteAddress()}" }
        // The same dispatcher instance goes into every accepted channel's pipeline, which is why
        // the server dispatcher must be sharable.
        ch.pipeline().addSocketHandlers(sslContext, config, streamToProtocol, dispatcher)
    }
}
