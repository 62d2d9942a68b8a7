/*
 * Keeps one Netty client connection to a remote address and, when config.reconnect is set,
 * reconnects it after drops. connect starts an asynchronous attempt. Its listener either stores
 * the channel and completes the waiting connect promises, or retries or fails them. A close
 * listener on each live channel clears it, resets the dispatcher's queues and schedules the next
 * connect with a growing delay. writeAndRead gets a message id from the dispatcher, so decoded
 * responses can find their promise. The state shared between callers and event-loop listeners is
 * mostly guarded by lock.
 */
package com.r3.enm.core.sockets.client

import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.socketsapi.NSNettyLogger

import io.netty.bootstrap.Bootstrap
import io.netty.buffer.ByteBuf
import io.netty.channel.Channel
import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelOption
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.nio.NioSocketChannel
import io.netty.util.concurrent.Future
import io.netty.util.internal.logging.InternalLoggerFactory
import io.netty.util.internal.logging.Slf4JLoggerFactory

import java.io.IOException
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.nio.channels.NotYetConnectedException
import java.security.InvalidParameterException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

abstract class NSNettyClient(internal val remoteAddress : SocketAddress,
                             internal val initializer : NSNettyClientDispatcher<*>,
                             private val streamToProtocol : ((Int, ByteBuf) -> NSSocketMessage<*>),
                             protected val logger : NSNettyLogger,
                             open val config : SocketConfig = SocketConfig()) : AutoCloseable {
    companion object {
        /**
         * Delays start at 1000 ms and double on each step, up to 600000 ms.
         */
        const val MIN_RETRY_INTERVAL_MILLIS = 1000L
        const val MAX_RETRY_INTERVAL_MILLIS = 10 * 60 * 1000L
        const val BACKOFF_MULTIPLIER = 2L

        init {
            InternalLoggerFactory.setDefaultFactory(Slf4JLoggerFactory.INSTANCE)
        }
    }

    /**
     * Set by close and cleared by connect; while true, a dropped or failed connection is not
     * retried.
     */
    internal var stopping = false
    internal val workerGroup = NioEventLoopGroup()
    @Volatile
    internal var clientChannel: Channel? = null
    /**
     * Example: each drop doubles 1000 to 2000, then 4000 and so on; the tenth doubling would give
     * 1024000 and is capped at 600000. A successful connect resets it to the minimum.
     */
    internal var retryInterval = MIN_RETRY_INTERVAL_MILLIS
    // Exponential backoff, capped at the maximum interval
    internal fun waitLonger() {
        retryInterval = minOf(MAX_RETRY_INTERVAL_MILLIS, retryInterval * BACKOFF_MULTIPLIER)
    }
    internal val lock = ReentrantLock()
    /**
     * Promises from waitForConnection that are still waiting; the connect listener completes and
     * clears them under lock.
     */
    internal val connectors = ConcurrentLinkedQueue<NSSocketConnectPromise>()

    constructor(remoteHost : String,
                remotePort : Int,
                initializer : NSNettyClientDispatcher<*>,
                streamToProtocol: ((Int, ByteBuf) -> NSSocketMessage<*>),
                logger : NSNettyLogger,
                config: SocketConfig = SocketConfig()) : this(InetSocketAddress.createUnresolved (remoteHost, remotePort),
                                                              initializer, streamToProtocol, logger, config)


    internal val closeListener = object : ChannelFutureListener {
        override fun operationComplete(future: ChannelFuture) {
            logger.info("Disconnected from $remoteAddress - cause='${future.cause()}'")
            future.channel()?.disconnect()
            clientChannel = null
            // Requests still waiting cannot be answered on the closed channel, so the dispatcher's
            // queues are reset.
            initializer.resetQueues("Disconnected from server - stopping='$stopping'")
            if (!stopping && config.reconnect) {
                // The delay grows before scheduling, so the first reconnect after a drop waits
                // 2000 ms, not 1000.
                waitLonger()
                logger.info("Retrying connection in ${retryInterval} milliseconds")
                workerGroup.schedule(Runnable { connect() }, retryInterval, TimeUnit.MILLISECONDS)
            } else {
                logger.info("Stopping set, cancelling reconnect")
            }
        }
    }

    private val connectListener = object : ChannelFutureListener {
        override fun operationComplete(future: ChannelFuture) {
            if (!future.isSuccess) {
                // When there is no retry, every waiter is failed; the retry branch leaves
                // connectors as they are, so waiters carry over to the next attempt.
                if (stopping || !config.reconnect) {
                    logger.error("Failed to connect to $remoteAddress - cause:'${future.cause()?.message}'")
                    lock.withLock {
                        connectors.map { it.setFailure(IOException("Failed to connect and retry disabled")) }
                        connectors.clear()
                    }
                } else {
                    logger.error ("Failed to connect to $remoteAddress - cause:'${future.cause()?.message}' - retrying in $retryInterval milliseconds")
                    // A failed attempt retries at the current interval without lengthening it;
                    // only a drop seen by closeListener doubles it.
                    workerGroup.schedule(Runnable { connect() }, retryInterval, TimeUnit.MILLISECONDS)
                }
            } else {
                logger.info ("Connected to $remoteAddress")
                lock.withLock {
                    retryInterval = MIN_RETRY_INTERVAL_MILLIS
                    clientChannel = future.channel()
                    // The close listener is attached only after a successful connect, so each live
                    // channel gets its own reconnect trigger.
                    clientChannel?.closeFuture()?.addListener(closeListener)
                    connectors.map { it.setSuccess(true)}
                    connectors.clear()
                }
            }
        }
    }

    open fun connect() : ChannelFuture {
        lock.withLock {
            // Clears a stop left by an earlier close so that a later drop can reconnect.
            stopping = false
        }
        logger.info ("Connecting to $remoteAddress ssl:${if (config.sslConfig == null) "disabled" else "enabled"}")
        val b = Bootstrap()
        b.group(workerGroup)
                .channel(NioSocketChannel::class.java)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .handler(NSNettyClientChannelInit(config, initializer, streamToProtocol, logger))

        val retval = b.connect(remoteAddress)
        retval.addListener(connectListener)
        return retval
    }



    /**
     * Failures come back through the returned promise rather than being thrown: there is no
     * channel, the message gives no response, or an exception occurs while sending.
     */
    fun writeAndRead(msg : NSSocketMessage<*>) : NSSocketMessagePromise<NSSocketMessage<*>> {
        val promise = NSSocketMessagePromise<NSSocketMessage<*>>(initializer, workerGroup.next())
        if (clientChannel == null) { promise.setFailure(NotYetConnectedException()); return promise }
        try {
            if (!msg.responds) { promise.setFailure(InvalidParameterException("Cannot request response for a protocol option that doesn't produce one")); return promise }

            // The dispatcher hands out the id under which the promise waits; the response carrying
            // this id completes it.
            msg.id = initializer.enqueue(promise)

            logger.debug { "response slot = ${msg.id}" }
            // Read once into a local because the close listener may set the field to null on
            // another thread at any time.
            val clientChannel = this.clientChannel
            if (clientChannel != null) {
                clientChannel.writeAndFlush(msg)
                        .addListener(WriteAndFlushCompleteListener(promise, logger))
            } else {
                // The channel went away after the id was taken, so the slot is released before the
                // promise fails.
                initializer.cancelQueue(msg.id)
                promise.setFailure(NotYetConnectedException())
            }
        } catch(e : Exception) {
            promise.setFailure(e)
        }
        return promise
    }

    /**
     * Sends without expecting a reply and throws NotYetConnectedException when there is no
     * channel.
     */
    fun write(msg : NSSocketMessage<*>) {
        val clientChannel = this.clientChannel
        if (clientChannel == null || clientChannel.writeAndFlush(msg) == null) {
            throw NotYetConnectedException()
        }
    }

    override fun close() {
        lock.withLock {
            stopping = true
            workerGroup.shutdownGracefully()
            // Blocks while holding lock until the current channel, if there is one, has closed.
            clientChannel?.closeFuture()?.sync()
            connectors.forEach { it.setFailure(IOException("Client shutting down")) }
        }
    }

    /**
     * Returns an already completed promise when stopping or when the channel is active; otherwise
     * the promise waits for the next connect result.
     */
    fun waitForConnection() : Future<Boolean> {
        lock.withLock {
            return if (stopping) {
                NSSocketConnectPromise(workerGroup.next()).setFailure(IOException("Client shutting down"))
            } else if (clientChannel != null && clientChannel!!.isActive) {
                NSSocketConnectPromise(workerGroup.next()).setSuccess(true)
            } else {
                val promise = NSSocketConnectPromise(workerGroup.next())
                connectors.add(promise)
                promise
            }
        }
    }

    fun connected() : Boolean  {
        lock.withLock {
            // True as soon as a channel is stored, even if it is no longer active;
            // waitForConnection also checks isActive.
            return clientChannel != null
        }
    }
}
