package com.r3.enm.core.sockets

import io.netty.handler.ssl.ClientAuth
import io.netty.handler.ssl.SslContext
import io.netty.handler.ssl.SslContextBuilder
import io.netty.handler.ssl.util.InsecureTrustManagerFactory
import java.nio.file.Path
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory

/**
 * TLS of a socket: this side's key (from a key store, by alias, or the first key when the alias is
 * blank) and the trust store that the other side's certificate must chain to. Without [validate]
 * the other side is not checked.
 */
data class SslConfig(
        val keyStore: Path,
        val keyStorePassword: String,
        val keyAlias: String,
        val keyPassword: String,
        val trustStore: Path,
        val trustStorePassword: String,
        val validate: Boolean = true
) {
    fun toSslContext(forServer: Boolean): SslContext {
        val keys = KeyStore.getInstance(keyStore.toFile(), keyStorePassword.toCharArray())
        val alias = keyAlias.ifBlank { keys.aliases().toList().first { keys.isKeyEntry(it) } }
        val key = keys.getKey(alias, keyPassword.toCharArray()) as PrivateKey
        val chain = keys.getCertificateChain(alias).map { it as X509Certificate }
        val trustManagers = if (validate) {
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                    .apply { init(KeyStore.getInstance(trustStore.toFile(), trustStorePassword.toCharArray())) }
        } else {
            InsecureTrustManagerFactory.INSTANCE
        }
        val builder = if (forServer) {
            SslContextBuilder.forServer(key, chain).clientAuth(if (validate) ClientAuth.REQUIRE else ClientAuth.NONE)
        } else {
            SslContextBuilder.forClient().keyManager(key, chain)
        }
        return builder.trustManager(trustManagers).build()
    }
}
