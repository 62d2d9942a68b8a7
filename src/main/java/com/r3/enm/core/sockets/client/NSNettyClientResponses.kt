/*
 * Contract for tracking pending response promises by integer slot: register one, remove it, take
 * it out, fail one, or fail all with a message.
 */
package com.r3.enm.core.sockets.client

import com.r3.enm.core.sockets.NSSocketMessage

interface NSNettyClientResponses {
    fun enqueue(element: NSSocketMessagePromise<NSSocketMessage<*>>): Int
    fun cancelQueue(slot: Int): Boolean
    fun dequeue(slot: Int): NSSocketMessagePromise<NSSocketMessage<*>>?
    fun failQueue(slot: Int, ex: Exception)
    fun resetQueues(msg: String)
}
