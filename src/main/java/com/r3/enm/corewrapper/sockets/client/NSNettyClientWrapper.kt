/*
 * Gates client work on the connection and turns Netty payloads into deserialized objects. Each
 * waitAndRun overload blocks on waitForConnection before running the callback, and the timed path
 * turns timeouts into socket exceptions. The private ByteBuf helpers copy bytes out of the buffer,
 * which moves its reader index, and then deserialize them.
 */
package com.r3.enm.corewrapper.sockets.client

import com.r3.enm.core.sockets.client.NSNettyClient
import com.r3.enm.corewrapper.sockets.DEFAULT_TIMEOUT
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketException
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketNotConnectedException
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketTimeoutException
import com.r3.enm.logging.LoggingContext
import io.netty.buffer.ByteBuf
import net.corda.core.serialization.deserialize
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * With withTimeout set, the wait uses the client's configured timeout; otherwise the wait has no
 * time limit.
 */
inline fun <T> NSNettyClient.waitAndRun(ctx: LoggingContext, withTimeout: Boolean, callback: () -> T): T {
    return if (withTimeout) {
        waitAndRun(ctx, timeout = config.timeout, callback = callback)
    } else {
        waitAndRunWithoutTimeout(callback)
    }
}

inline fun <T> NSNettyClient.waitAndRun(ctx: LoggingContext, timeout: Long? = null, callback: () -> T): T {
    try {
        // A timeout while waiting for the connection is reported as not connected, which keeps it
        // apart from a timeout thrown by the callback below.
        waitForConnection().get((timeout ?: DEFAULT_TIMEOUT.toMillis()), TimeUnit.MILLISECONDS)
    } catch (exception: TimeoutException) {
        throw NetworkServicesSocketNotConnectedException("", exception)
    }
    return try {
        callback()
    } catch (exception: TimeoutException) {
        ctx.ops.error("Connection timeout: ${exception.message ?: "---"}")
        throw NetworkServicesSocketTimeoutException("Connection timeout when communicating with the counter party: ${exception.message ?: "---"}")
    }
}

inline fun <T> NSNettyClient.waitAndRunWithoutTimeout(callback: () -> T): T {
    // The untimed wait still checks the promise's result, because a false result means the attempt
    // ended without a connection.
    val isConnected = this.waitForConnection().get() as Boolean
    if (!isConnected) {
        throw NetworkServicesSocketNotConnectedException("Unsuccessful connection attempt")
    }
    return callback()
}

private inline fun <reified T : Any> ByteBuf.readAllAndDeserialize(): T {
    val bytes = ByteArray(this.readableBytes())
    this.readBytes(bytes)
    return bytes.deserialize()
}

/**
 * A null size reads every readable byte, and a positive size reads exactly that many. A size of
 * zero or below returns null without touching the buffer.
 */
private inline fun <reified T : Any> ByteBuf.readAndDeserializeOrNull(size: Int? = null): T? =
        when {
            size == null -> readAllAndDeserialize()
            size > 0 -> readAndDeserialize(size)
            else -> null
        }

private inline fun <reified T : Any> ByteBuf.readAndDeserialize(size: Int): T {
    return try {
        val buffer = ByteArray(size)
        this.readBytes(buffer)
        buffer.deserialize<T>()
    } catch (e: Exception) {
        throw NetworkServicesSocketException("Error while deserializing data: ${e.message}", e)
    }
}
