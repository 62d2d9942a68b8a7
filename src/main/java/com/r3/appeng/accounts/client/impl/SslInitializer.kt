/*
 * Exposes a hostname verifier and SSL socket factory for configuring HTTPS connections.
 */
package com.r3.appeng.accounts.client.impl

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSocketFactory

interface SslInitializer {
    val hostnameVerifier: HostnameVerifier
    val socketFactory: SSLSocketFactory
}
