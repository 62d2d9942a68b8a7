/*
 * Netty promise for one pending response that keeps its response registry in step. Every read,
 * cancel or failure removes its slot through cancelQueue, whichever way the call ends. A timed get
 * that times out fails the promise with the TimeoutException before rethrowing it. Calling
 * setFailure on an already completed promise returns the promise itself instead of throwing.
 */
package com.r3.enm.core.sockets.client

import io.netty.util.concurrent.DefaultPromise
import io.netty.util.concurrent.EventExecutor
import io.netty.util.concurrent.Promise
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class NSSocketMessagePromise<V>(
    private val responses: NSNettyClientResponses,
    executor: EventExecutor?,
    var slot: Int = -1
) : DefaultPromise<V>(executor) {
    override fun get(timeout: Long, unit: TimeUnit?): V? {
        try {
            return super.get(timeout, unit)
        } catch (e: TimeoutException) {
            this.setFailure(e)
            throw e
        } finally {
            responses.cancelQueue(slot)
        }
    }

    override fun get(): V {
        try {
            return super.get()
        } finally {
            responses.cancelQueue(slot)
        }
    }

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        try {
            return super.cancel(mayInterruptIfRunning)
        } finally {
            responses.cancelQueue(slot)
        }
    }

    override fun setFailure(cause: Throwable?): Promise<V> {
        return try {
            super.setFailure(cause)
        }
        catch (e:IllegalStateException) {
            this
        }
        finally {
            responses.cancelQueue(slot)
        }
    }
}
