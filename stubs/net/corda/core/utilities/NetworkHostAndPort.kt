// Stand-in for the ledger platform's net.corda.core.utilities API: a host name and port pair.
package net.corda.core.utilities

data class NetworkHostAndPort(val host: String, val port: Int) {
    init {
        require(host.isNotBlank()) { "Host must not be blank" }
        require(port in 0..65535) { "Port $port is outside 0..65535" }
    }

    /** "host:port", with an IPv6 host in brackets. */
    override fun toString(): String = if (':' in host) "[$host]:$port" else "$host:$port"

    companion object {
        /** Parses "host:port" or "[ipv6]:port"; malformed text throws IllegalArgumentException. */
        @JvmStatic
        fun parse(str: String): NetworkHostAndPort {
            val colon = str.lastIndexOf(':')
            require(colon > 0) { "Missing host or port in '$str'" }
            val port = str.substring(colon + 1).toIntOrNull() ?: throw IllegalArgumentException("Invalid port in '$str'")
            return NetworkHostAndPort(str.substring(0, colon).removeSurrounding("[", "]"), port)
        }
    }
}
