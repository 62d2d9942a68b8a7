/*
 * Blocks on a socket message promise for at most the given number of milliseconds, and uses the
 * default timeout converted to milliseconds when none is given.
 */
package com.r3.enm.corewrapper.sockets

import com.r3.enm.core.sockets.client.NSSocketMessagePromise
import java.util.concurrent.TimeUnit

fun <T> NSSocketMessagePromise<T>.getWithTimeout(timeout: Long? = null) = get(
        timeout ?: DEFAULT_TIMEOUT.toMillis(),
        TimeUnit.MILLISECONDS)

/**
 * The call form of [getWithTimeout], as `getWithTimeout(promise, timeout)`.
 */
@JvmName("getWithTimeoutOf")
fun <T> getWithTimeout(promise: NSSocketMessagePromise<T>, timeout: Long? = null) = promise.getWithTimeout(timeout)
