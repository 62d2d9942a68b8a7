/*
 * Sends bearer-token GET requests over connections opened with the SSL initializer and decodes
 * JSON bodies with a Kotlin-aware Jackson mapper. Connection refusal, rejected credentials,
 * unparseable bodies and other HTTP errors are each turned into a different client exception.
 */
package com.r3.appeng.accounts.client.impl.policy

import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.readValue
import com.r3.appeng.accounts.client.exceptions.AuthorizationException
import com.r3.appeng.accounts.client.exceptions.ConnectionException
import com.r3.appeng.accounts.client.exceptions.InvalidUserException
import com.r3.appeng.accounts.client.impl.SslInitializer
import com.r3.appeng.accounts.client.impl.util.openConnection
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL

class SimpleHttpClientImpl(private val sslInitializer: SslInitializer) : SimpleHttpClient {

    private val mapper = ObjectMapper().apply { registerModule(KotlinModule.Builder().build()) }

    override fun <T> get(url: URL, token: String, clazz: Class<T>): T {
        val c = url.openConnection(sslInitializer) as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer $token")
        c.requestMethod = "GET"

        return readData(c, clazz)
    }

    private fun <T> readData(connection: HttpURLConnection, clazz: Class<T>): T {
        try {
            return readResult(connection, clazz)
        } catch (e: ConnectException) {
            throw ConnectionException("Failed to connect to Auth Service.", e)
        } catch (e: IOException) {
            // Status 401 or 403 is reported as an invalid user without a body message, and any
            // other status goes through mapError.
            when (connection.responseCode) {
                401, 403 -> throw InvalidUserException("Authentication failed.")
                else -> throw mapError(connection, e)
            }
        }
    }

    /**
     * Reads the result from the HttpConnection object.
     */
    private fun <T> readResult(connection: HttpURLConnection, clazz: Class<T>): T {
        return try {
            // Reading inputStream throws IOException for error statuses, which readData then maps.
            mapper.readValue(connection.inputStream, clazz)
        } catch (e: JsonParseException) {
            throw AuthorizationException("Failed to read answer from Auth service.", e)
        }
    }

    /**
     * Map the error to the appropriate custom exception.
     */
    private fun mapError(connection: HttpURLConnection, e: IOException): AuthorizationException {
        // Best-effort to find the message:
        val defaultMessage = "Failed to get permissions."
        val message = try {
            // Takes the message field of a JSON error body, and falls back to the default when the
            // body or field is missing or the body is not JSON.
            connection.errorStream?.let { mapper.readValue<Map<String, Any>>(it)["message"] }?.toString()
                ?: defaultMessage
        } catch (e: JsonParseException) {
            defaultMessage
        }

        // The flag is true for any status not starting with 4, so 500 gives true and 404 gives
        // false.
        return AuthorizationException(
            message,
            e,
            !connection.responseCode.toString().startsWith("4")
        )
    }
}
