package com.r3.enm.nsconfig

import java.io.IOException
import java.net.ServerSocket

/**
 * Text already in double quotes is returned unchanged. Enums give their bare name, and null gives
 * unquoted null.
 */
fun Any?.inDoubleQuotes(): String {
    if (this == null) {
        return "null"
    } else return when (this) {
        is Boolean -> this.toString()
        is Number -> this.toString()
        // check for already present double quotes
        is CharSequence -> if (this.length >= 2 && this[0] == '\"' && this[this.length - 1] == '\"') {
            this.toString()
        } else {
            "\"" + this + "\""
        }
        is Enum<*> -> this.name
        else -> {
            "\"" + this.toString() + "\""
        }
    }
}

/**
 * Checks whether the given port is not occupied by another process.
 *
 * @param[port] the port to inspect.
 * Returns false if given port is already in use or cannot be used or return true otherwise.
 */
@Suppress("Detekt.TooGenericExceptionCaught", "Detekt.SwallowedException")
fun checkPortAvailability(port: Int?): Boolean {
    // A null port counts as available, so an unset port passes.
    if (port == null) return true
    var serverSocket: ServerSocket? = null
    return try {
        // Binding succeeds only if the port is free. The socket is closed in finally, so the port
        // is released before returning.
        serverSocket = ServerSocket(port)
        serverSocket.reuseAddress = true
        true
    } catch (ex: Exception) {
        // Errors other than bad port or I/O, such as SecurityException, propagate.
        when (ex) {
            is IllegalArgumentException, is IOException -> false
            else -> throw ex
        }
    } finally {
        if (serverSocket != null) {
            try {
                serverSocket.close()
            } catch (e: IOException) {
                //ServerSocket.accept() will not have been called thus close() should be safe now
            }
        }
    }
}
