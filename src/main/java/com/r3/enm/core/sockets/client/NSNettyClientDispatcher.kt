/*
 * Netty inbound handler base that keeps pending response promises in a concurrent map keyed by
 * slot number. enqueue hands out a fresh slot, stores the promise and writes the slot back into
 * it. The promise then removes itself through cancelQueue once it is read, cancelled or failed,
 * and dequeue removes a promise by slot and returns it.
 */
package com.r3.enm.core.sockets.client

import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.core.socketsapi.NSNettyLogger
import io.netty.channel.SimpleChannelInboundHandler
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

abstract class NSNettyClientDispatcher<T : NSSocketMessage<*>>(
    open val name: String,
    protected val logger: NSNettyLogger
) : SimpleChannelInboundHandler<T>(), NSNettyClientResponses {
    private val queue = ConcurrentHashMap<Int, NSSocketMessagePromise<NSSocketMessage<*>>>()
    private val nextSlot: AtomicInteger = AtomicInteger(1)

    override fun enqueue(element: NSSocketMessagePromise<NSSocketMessage<*>>): Int = nextSlot
        .getAndIncrement()
        .also {
            queue[it] = element
            element.slot = it
        }

    override fun cancelQueue(slot: Int): Boolean = queue.remove(slot) != null

    override fun dequeue(slot: Int): NSSocketMessagePromise<NSSocketMessage<*>>? = queue.remove(slot)

    override fun failQueue(slot: Int, ex: Exception) {
        dequeue(slot)?.setFailure(ex)
    }

    /**
     * Promises that already succeeded are left untouched, and no entry is removed from the map
     * here.
     */
    override fun resetQueues(msg: String) = queue.forEach { entry ->
        entry.value.takeIf {
            !it.isSuccess
        }?.setFailure(NSNettyIOException(msg))
    }
}
