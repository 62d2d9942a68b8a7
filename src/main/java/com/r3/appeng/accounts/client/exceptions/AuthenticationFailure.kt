/*
 * Categories of authentication failure, from key lookup through JWT checks to unknown errors, used
 * as the reason of an AuthenticationException.
 */
package com.r3.appeng.accounts.client.exceptions

enum class AuthenticationFailure {
    PUBLIC_KEY_UNAVAILABLE,
    REFRESH_TOKEN_PRESENTED,
    JWT_CLAIM_MISMATCH,
    JWT_ALGORITHM_MISMATCH,
    JWT_SIGNATURE_VERIFICATION_FAILURE,
    JWT_DECODE_FAILURE,
    JWT_EXPIRED,
    JWT_UNKNOWN_ERROR,
    UNKNOWN_ERROR
}
