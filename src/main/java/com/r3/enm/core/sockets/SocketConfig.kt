/*
 * Holds socket options: verbosity, reconnection, optional SSL settings and optional timeout.
 */
package com.r3.enm.core.sockets

data class SocketConfig(
        val verbose: Boolean = false,
        val reconnect: Boolean = true,
        val sslConfig: SslConfig? = null,
        val timeout: Long? = null
)
