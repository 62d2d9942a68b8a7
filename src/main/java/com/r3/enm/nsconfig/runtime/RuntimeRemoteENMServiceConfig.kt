/*
 * Holds the settings for reaching another service; each scalar sits in an AbstractPrimWrapper and
 * is read by invoking it, while ssl, timeout and subZoneId may be absent.
 */
package com.r3.enm.nsconfig.runtime

import java.net.InetSocketAddress

/**
 * The socket of another service that this service connects to.
 */
abstract class RuntimeRemoteENMServiceConfig(
        val host: AbstractPrimWrapper<String>,
        val port: AbstractPrimWrapper<Int>,
        val verbose: AbstractPrimWrapper<Boolean>,
        val reconnect: AbstractPrimWrapper<Boolean>,
        val ssl: RuntimeSSLConfig?,
        val timeout: AbstractPrimWrapper<Long?>,
        val subZoneId: AbstractPrimWrapper<Long?>
) : RuntimeConfig() {
    /**
     * Built anew on each read from the current host and port; the InetSocketAddress constructor
     * tries to resolve the host name.
     */
    val address: InetSocketAddress get() = InetSocketAddress(host(), port())
}
