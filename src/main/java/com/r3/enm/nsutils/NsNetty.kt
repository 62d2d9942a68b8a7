@file:JvmName("NsNetty")

package com.r3.enm.nsutils

import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.sockets.SslConfig
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsconfig.runtime.RuntimeSSLConfig
import com.r3.enm.nsconfig.runtime.RuntimeSocketConfig

/**
 * The socket settings of a listener. Only a client reconnects; a server's socket does not.
 */
fun nsNetty(config: RuntimeSocketConfig, isClient: Boolean = false): SocketConfig =
        SocketConfig(verbose = config.verbose(), reconnect = isClient && config.reconnect(), sslConfig = config.ssl?.nsNetty())

@JvmName("listenerSocketConfig")
fun RuntimeSocketConfig.nsNetty(): SocketConfig = nsNetty(this)

/**
 * The socket settings for calling another service, with its TLS settings unless [useSSL] is off.
 */
fun RuntimeRemoteENMServiceConfig.nsNetty(useSSL: Boolean = true): SocketConfig =
        SocketConfig(verbose = verbose(), reconnect = reconnect(), sslConfig = if (useSSL) ssl?.nsNetty() else null, timeout = timeout())

fun nsNetty(config: RuntimeSSLConfig): SslConfig = SslConfig(
        keyStore = config.keyStore.location(),
        keyStorePassword = config.keyStore.password(),
        keyAlias = config.keyStore.keyAlias(),
        keyPassword = config.keyStore.keyPassword(),
        trustStore = config.trustStore.location(),
        trustStorePassword = config.trustStore.password(),
        validate = config.validate()
)

@JvmName("sslConfig")
fun RuntimeSSLConfig.nsNetty(): SslConfig = nsNetty(this)
