/*
 * Resolves a token to UserInfo by trying the patterns in list order and calling the factory of the
 * first whole-string match with that token. If nothing matches, it throws AuthenticationException
 * with UNKNOWN_ERROR.
 */
package com.r3.appeng.accounts.client.dev

import com.r3.appeng.accounts.client.IdentityVerifier
import com.r3.appeng.accounts.client.UserInfo
import com.r3.appeng.accounts.client.exceptions.AuthenticationException
import com.r3.appeng.accounts.client.exceptions.AuthenticationFailure
import kotlin.text.Regex

class DevIdentityVerifier(private val tokenMap: List<Pair<Regex, (String) -> UserInfo>>) : IdentityVerifier {

    override fun verifyToken(token: String): UserInfo {
        return tokenMap.firstOrNull { it.first.matches(token) }?.second?.invoke(token)
                ?: throw AuthenticationException(AuthenticationFailure.UNKNOWN_ERROR, "Could not match token")
    }
}
