/*
 * Maps a token string to the user information it verifies.
 */
package com.r3.appeng.accounts.client

interface IdentityVerifier {
    fun verifyToken(token: String): UserInfo
}
