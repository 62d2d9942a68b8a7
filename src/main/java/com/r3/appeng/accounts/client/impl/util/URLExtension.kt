/*
 * Opens a connection for the URL; for HTTPS with a non-null SslInitializer, it installs that
 * initializer's hostname verifier and socket factory before returning.
 */
package com.r3.appeng.accounts.client.impl.util

import com.r3.appeng.accounts.client.impl.SslInitializer

import java.net.URL
import java.net.URLConnection

import javax.net.ssl.HttpsURLConnection

internal fun URL.openConnection(sslInitializer: SslInitializer?): URLConnection {
    val connection = openConnection()

    when (connection) {
        is HttpsURLConnection -> {
            if(sslInitializer != null) {
                connection.hostnameVerifier = sslInitializer.hostnameVerifier
                connection.sslSocketFactory = sslInitializer.socketFactory
                // The JSON Accept header is set only in this branch, so plain HTTP or a null
                // initializer gets none.
                connection.setRequestProperty("Accept", "application/json")
            }
        }
    }

    return connection
}
