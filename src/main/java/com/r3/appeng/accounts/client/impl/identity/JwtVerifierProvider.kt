/*
 * Hands out a JWT verifier for one signing key id, throwing when no key is found.
 */
package com.r3.appeng.accounts.client.impl.identity

import com.auth0.jwk.SigningKeyNotFoundException
import com.auth0.jwt.interfaces.JWTVerifier

interface JwtVerifierProvider {
    @Throws(SigningKeyNotFoundException::class)
    fun getVerifier(keyId: String): JWTVerifier
}
