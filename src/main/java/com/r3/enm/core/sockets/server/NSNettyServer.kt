/*
 * Runs a Netty TCP listener on one port, with a one-thread acceptor group and a ten-thread worker
 * group. Each accepted connection gets a pipeline from NSNettyServerChannelInit, built from the
 * config, the dispatcher and the decoder function. start and stop share a lock, and start calls
 * stop first, so calling start again replaces a running listener instead of leaking its groups.
 * close just calls stop, so the server can be used in use blocks.
 */
package com.r3.enm.core.sockets.server

import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.socketsapi.NSNettyLogger
import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.ByteBuf
import io.netty.channel.Channel
import io.netty.channel.ChannelOption
import io.netty.channel.EventLoopGroup
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.nio.NioServerSocketChannel
import java.net.BindException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * This is a wrapper around the Netty listening service.
 */
open class NSNettyServer(
    val port: Int,
    private val dispatcher: NSNettyServerDispatcher<*>,
    private val streamToProtocol: (id: Int, b: ByteBuf) -> NSSocketMessage<*>,
    val logger: NSNettyLogger,
    open val config:SocketConfig = SocketConfig()
) : AutoCloseable {
    companion object {
        const val BOSS_POOL = 1
        const val WORKER_POOL = 10
    }

    private val lock = ReentrantLock()
    private var bossGroup: EventLoopGroup? = null
    private var workerGroup: EventLoopGroup? = null
    private var serverChannel: Channel? = null

    /**
     * Starts the listening service
     */
    fun start() {
        logger.info("Starting listening service on port:$port ssl:${if(config.sslConfig != null) "enabled" else "disabled"}")
        lock.withLock {
            stop()
            bossGroup = NioEventLoopGroup(BOSS_POOL)
            workerGroup = NioEventLoopGroup(WORKER_POOL)

            val bootstrap = ServerBootstrap()
            bootstrap.apply {
                group(bossGroup, workerGroup)
                channel(NioServerSocketChannel::class.java)
                childHandler(NSNettyServerChannelInit(config, dispatcher, streamToProtocol, logger))
                // Up to 128 pending connections may queue before they are accepted.
                option(ChannelOption.SO_BACKLOG, 128)
                childOption(ChannelOption.SO_KEEPALIVE, true)
            }

            // sync blocks until binding finishes and rethrows the bind failure, so the check below
            // is a second guard.
            val f = bootstrap.bind(port).sync()
            if (!f.isDone || !f.isSuccess) {
                logger.error("Failed to bind to port $port")
                throw BindException("Failed to bind port $port")
            }

            logger.info("Server listening on port $port ssl:${if(config.sslConfig != null) "enabled" else "disabled"}")

            serverChannel = f.channel()
        }
    }

    /**
     * Shuts down a netty thread pool and waits for its termination
     */
    private fun terminate(group: EventLoopGroup): EventLoopGroup? {
        // Waits for the graceful shutdown and then for full termination; returning null lets
        // callers clear the field in one assignment.
        group.shutdownGracefully()?.sync()
        group.terminationFuture()?.sync()

        return null
    }

    /**
     * Stops the listening service
     */
    fun stop() {
        lock.withLock {
            // Closing the channel first stops new connections before the worker group and then the
            // acceptor group are shut down.
            serverChannel?.close()
            serverChannel = null

            workerGroup = workerGroup?.let(::terminate)
            bossGroup = bossGroup?.let(::terminate)
        }
    }

    override fun close() {
        stop()
    }
}
