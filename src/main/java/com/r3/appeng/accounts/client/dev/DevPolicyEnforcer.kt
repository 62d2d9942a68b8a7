/*
 * Answers permission queries from a list of (token pattern, object-to-permissions map) pairs.
 */
package com.r3.appeng.accounts.client.dev

import com.r3.appeng.accounts.client.PolicyEnforcer
import com.r3.appeng.accounts.client.UserInfo
import com.r3.appeng.accounts.client.exceptions.InvalidUserException
import kotlin.text.Regex

class DevPolicyEnforcer(private val permissionMap: List<Pair<Regex, Map<String, Set<String>>>>) : PolicyEnforcer {
    override fun hasPermission(user: UserInfo, obj: String, permission: String): Boolean {
        return getPermissions(user, obj).contains(permission)
    }

    /**
     * An object with no entry yields an empty set, so hasPermission returns false instead of
     * throwing.
     */
    override fun getPermissions(user: UserInfo, obj: String): Set<String> {
        return getPermissions(user).getOrDefault(obj, emptySet())
    }

    /**
     * The first pattern that matches the whole token wins. If none matches, InvalidUserException
     * is thrown, and both overloads above pass it on.
     */
    override fun getPermissions(user: UserInfo): Map<String, Set<String>> {
        return permissionMap.firstOrNull { it.first.matches(user.token) }?.second
            ?: throw InvalidUserException("Unmatched token.")
    }
}
