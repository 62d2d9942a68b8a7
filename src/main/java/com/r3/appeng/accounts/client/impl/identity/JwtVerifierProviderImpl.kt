/*
 * Builds and caches one RS256 verifier per key id, checking issuer, audience and leeway. A failed
 * key lookup caches nothing, so the next call retries.
 */
package com.r3.appeng.accounts.client.impl.identity

import com.auth0.jwk.JwkProvider
import com.auth0.jwk.SigningKeyNotFoundException
import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.auth0.jwt.interfaces.JWTVerifier
import java.security.interfaces.RSAPublicKey
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

class JwtVerifierProviderImpl(
    private val jwkProvider: JwkProvider,
    private val issuer: String,
    private val audience: String,
    private val leeway: Duration
) : JwtVerifierProvider {
    private val verifiers = ConcurrentHashMap<String, JWTVerifier>()

    @Throws(SigningKeyNotFoundException::class)
    override fun getVerifier(keyId: String): JWTVerifier = verifiers.getOrPut(keyId) {
        val key = jwkProvider.get(keyId)
        // A non-RSA key fails here with a ClassCastException, and the null private key means
        // verify-only.
        val publicKey = key.publicKey as RSAPublicKey
        // Leeway is whole seconds with negatives clamped to 0, so 1500 ms gives 1 and minus 5 s
        // gives 0.
        JWT.require(Algorithm.RSA256(publicKey, null))
            .withIssuer(issuer)
            .withAudience(audience)
            .acceptLeeway(leeway.seconds.coerceAtLeast(0))
            .build()
    }
}
