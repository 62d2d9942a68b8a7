/*
 * Each get call downloads the key set anew, with no caching, and builds a Jwk from the entry whose
 * kid matches the requested id.
 */
package com.r3.appeng.accounts.client.impl.identity

import com.auth0.jwk.Jwk
import com.auth0.jwk.JwkProvider
import com.auth0.jwk.NetworkException
import com.auth0.jwk.SigningKeyNotFoundException
import com.fasterxml.jackson.databind.ObjectMapper
import com.r3.appeng.accounts.client.impl.SslInitializer
import com.r3.appeng.accounts.client.impl.util.openConnection
import java.io.IOException
import java.net.URL

/**
 * Fetches the accounts server's JSON Web Key Set over HTTPS and picks the key by its id.
 */
class HttpsJwkProvider(address: String, private val sslInitializer: SslInitializer) : JwkProvider {
    companion object {
        const val JWKS_PATH = "/.well-known/jwks.json"
    }

    private val url = URL(URL(address), JWKS_PATH)

    override fun get(keyId: String): Jwk {
        val keys = try {
            url.openConnection(sslInitializer).getInputStream().use { ObjectMapper().readTree(it)["keys"] }
        } catch (e: IOException) {
            // Malformed JSON also ends up here, because Jackson's parse errors are IOExceptions.
            throw NetworkException("Cannot obtain the key set from $url", e)
        }
        // A body without a keys field gives null here, which also ends in
        // SigningKeyNotFoundException.
        val key = keys?.firstOrNull { it["kid"]?.asText() == keyId }
            ?: throw SigningKeyNotFoundException("No key found in $url with kid $keyId", null)
        @Suppress("UNCHECKED_CAST")
        return Jwk.fromValues(ObjectMapper().convertValue(key, Map::class.java) as Map<String, Any>)
    }
}
