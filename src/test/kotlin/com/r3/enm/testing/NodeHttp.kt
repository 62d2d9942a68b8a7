package com.r3.enm.testing

import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant

/** Calls [attempt] until it answers something other than null, and fails after [seconds]. */
fun <T> eventually(what: String, seconds: Long = 60, attempt: () -> T?): T {
    val deadline = Instant.now().plusSeconds(seconds)
    while (Instant.now() < deadline) {
        attempt()?.let { return it }
        Thread.sleep(300)
    }
    error("Timed out waiting for $what")
}

/** An HTTP call as a node makes it, with its platform and client versions: the status, the body, and the connection for its headers. */
fun http(method: String, url: String, body: ByteArray? = null, platformVersion: Int = 4): Triple<Int, ByteArray, HttpURLConnection> {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.requestMethod = method
    connection.setRequestProperty("Platform-Version", "$platformVersion")
    connection.setRequestProperty("Client-Version", "1.0")
    if (body != null) {
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/octet-stream")
        connection.outputStream.use { it.write(body) }
    }
    val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
    return Triple(connection.responseCode, stream?.readBytes() ?: ByteArray(0), connection)
}
