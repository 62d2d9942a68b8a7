package com.r3.appeng.accounts.client.impl

import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

/**
 * Trusts the certificates of the given trust store (JKS or PKCS12) for HTTPS calls to the
 * accounts server.
 */
class SslInitializerImpl(trustStore: Path, trustStorePassword: String) : SslInitializer {
    override val hostnameVerifier: HostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
    override val socketFactory: SSLSocketFactory

    init {
        // KeyStore.getInstance(File, ..) detects the store type from the file's content.
        val keyStore = KeyStore.getInstance(trustStore.toFile(), trustStorePassword.toCharArray())
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore) }.trustManagers
        socketFactory = SSLContext.getInstance("TLS").apply { init(null, trustManagers, null) }.socketFactory
    }
}
