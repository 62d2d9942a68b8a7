/*
 * Attached to the write of a request, it turns a failed write into a failed promise, so whoever
 * holds the promise sees the write's cause.
 */
package com.r3.enm.core.sockets.client

import com.r3.enm.core.socketsapi.NSNettyLogger
import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelFutureListener

/**
 * Fails the request's promise when its message could not be written.
 */
class WriteAndFlushCompleteListener(
        private val promise: NSSocketMessagePromise<*>,
        private val logger: NSNettyLogger
) : ChannelFutureListener {
    override fun operationComplete(future: ChannelFuture) {
        // Nothing is done when the write succeeds.
        if (!future.isSuccess) {
            logger.error("Failed to send message in slot ${promise.slot}", future.cause())
            promise.setFailure(future.cause())
        }
    }
}
