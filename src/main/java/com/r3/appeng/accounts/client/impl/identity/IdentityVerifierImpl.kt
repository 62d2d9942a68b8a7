/*
 * Turns a bearer token into a user in three steps: read the token's kid, check the token with the
 * provider's verifier for that key id, then take its subject as the user. Key lookup failures and
 * JWT library failures both surface as AuthenticationException with a reason code. Key lookup
 * errors become PUBLIC_KEY_UNAVAILABLE, and JWT errors are mapped by their exception type.
 */
package com.r3.appeng.accounts.client.impl.identity

import com.auth0.jwk.JwkException
import com.auth0.jwt.JWT
import com.auth0.jwt.exceptions.AlgorithmMismatchException
import com.auth0.jwt.exceptions.IncorrectClaimException
import com.auth0.jwt.exceptions.JWTDecodeException
import com.auth0.jwt.exceptions.JWTVerificationException
import com.auth0.jwt.exceptions.MissingClaimException
import com.auth0.jwt.exceptions.SignatureVerificationException
import com.auth0.jwt.exceptions.TokenExpiredException
import com.r3.appeng.accounts.client.IdentityVerifier
import com.r3.appeng.accounts.client.UserInfo
import com.r3.appeng.accounts.client.dev.DevUserInfo
import com.r3.appeng.accounts.client.exceptions.AuthenticationException
import com.r3.appeng.accounts.client.exceptions.AuthenticationFailure

/**
 * Verifies a JWT with the key its "kid" header names; the user is the token's subject.
 */
class IdentityVerifierImpl(private val provider: JwtVerifierProvider) : IdentityVerifier {
    override fun verifyToken(token: String): UserInfo {
        try {
            // Decoding does not check the signature; it only reads the header so the right key can
            // be chosen. A malformed token throws JWTDecodeException, which is mapped to
            // JWT_DECODE_FAILURE below.
            val decoded = JWT.decode(token)
            val keyId = decoded.keyId ?: throw AuthenticationException(AuthenticationFailure.JWT_DECODE_FAILURE, "Token has no key id.")
            // verify checks the signature and the claims the provider's verifier was built to
            // require; an expired token surfaces as TokenExpiredException.
            val verified = provider.getVerifier(keyId).verify(decoded)
            return DevUserInfo(token, verified.subject ?: throw AuthenticationException(AuthenticationFailure.JWT_CLAIM_MISMATCH, "Token has no subject."))
        } catch (e: JwkException) {
            throw AuthenticationException(AuthenticationFailure.PUBLIC_KEY_UNAVAILABLE, "Signing key unavailable.", e)
        } catch (e: JWTVerificationException) {
            // Specific subclasses are matched before the catch-all, so any other verification
            // error becomes JWT_UNKNOWN_ERROR.
            val reason = when (e) {
                is TokenExpiredException -> AuthenticationFailure.JWT_EXPIRED
                is SignatureVerificationException -> AuthenticationFailure.JWT_SIGNATURE_VERIFICATION_FAILURE
                is AlgorithmMismatchException -> AuthenticationFailure.JWT_ALGORITHM_MISMATCH
                is IncorrectClaimException, is MissingClaimException -> AuthenticationFailure.JWT_CLAIM_MISMATCH
                is JWTDecodeException -> AuthenticationFailure.JWT_DECODE_FAILURE
                else -> AuthenticationFailure.JWT_UNKNOWN_ERROR
            }
            throw AuthenticationException(reason, e.message ?: "Invalid token.", e)
        }
    }
}
