package com.r3.enm.nsconfig.runtime

import java.net.InetSocketAddress
import java.time.Duration

/**
 * The auth service that verifies users and their permissions; host, port, issuer and leeway are
 * only needed while authentication is enabled.
 */
abstract class RuntimeRemoteAuthServiceConfig(
        val disableAuthentication: AbstractPrimWrapper<Boolean>,
        val host: AbstractPrimWrapper<String?>,
        val port: AbstractPrimWrapper<Int?>,
        val verbose: AbstractPrimWrapper<Boolean>,
        val reconnect: AbstractPrimWrapper<Boolean>,
        val trustStore: RuntimeSSLTrustStoreConfig?,
        val issuer: AbstractPrimWrapper<String?>,
        val leeway: AbstractPrimWrapper<Duration?>
) : RuntimeConfig() {
    val address: InetSocketAddress? get() = host()?.let { host -> port()?.let { InetSocketAddress(host, it) } }
}
