/*
 * Matches each inbound client message to the waiting request it answers. channelRead0 accepts only
 * messages whose exact class is listed in handledMessageClasses and passes them to handleMsg. A
 * message of any other class, or any exception along the way, becomes a failure for that id
 * through failQueue.
 */
package com.r3.enm.core.sockets.client

import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.core.socketsapi.NSNettyLogger

import io.netty.channel.ChannelHandlerContext

import java.net.UnknownServiceException

abstract class AbstractNSNettyClientDispatcher<T : NSSocketMessage<*>>(override val name: String,
                                                                       private val lc: NSNettyLogger,
                                                                       private vararg val handledMessageClasses : Class<out T>)
    : NSNettyClientDispatcher<T>(name, lc) {

    /**
     * Returns true only when a positive id finds a waiting promise that is not cancelled, and that
     * promise is then completed with this message; otherwise the message is logged and dropped.
     */
    protected fun handleMsg(msg: T) : Boolean {
        if (msg.id > 0) {
            val response = dequeue(msg.id)

            return if (response == null) {
                lc.info { "Response to nsMessage:${msg.id} has no waiting promise, dumping response!." }
                false
            } else if (response.isCancelled) {
                lc.info { "nsMessage:${msg.id} cancelled" }
                false
            } else {
                lc.info { "nsMessage:${msg.id} response received" }
                response.setSuccess(msg)
                true
            }
        } else {
            lc.info("Received message with unexpected ID: $msg")
            return false
        }
    }

    override fun channelRead0(ctx: ChannelHandlerContext?, msg: T?) {
        try {
            if (msg == null) return

            // Compares exact classes, so a subclass of a listed class counts as unknown.
            if (handledMessageClasses.any { it == msg.javaClass } ) {
                handleMsg(msg)
            } else {
                lc.error ("Unknown msg received - nsMessage:${msg.id} - Allowed message types: $handledMessageClasses")
                // Thrown inside the try so the catch fails the request waiting on this id instead
                // of leaving it pending.
                throw UnknownServiceException ("Unknown msg Type: ${msg.id}")
            }
        } catch(e : Exception) {
            if (msg!!.id > 0) {
                failQueue(msg.id, e)
            } else {
                lc.error("Received message with unexpected ID: $msg", e)
            }
        }
    }
}
