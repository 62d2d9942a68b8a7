/*
 * Answers permission checks by querying the policy client with the user's token. A single check
 * first qualifies the permission name with the scope, then looks it up in the object's permission
 * set.
 */
package com.r3.appeng.accounts.client.impl.policy

import com.r3.appeng.accounts.client.PolicyEnforcer
import com.r3.appeng.accounts.client.UserInfo

/**
 * This implementation of the [PolicyEnforcer] delegates permission lookups to a [PolicyClient].
 */
class PolicyEnforcerImpl(
    private val policyClient: PolicyClient,
    private val scope: String
) : PolicyEnforcer {


    override fun hasPermission(user: UserInfo, obj: String, permission: String): Boolean {
        return getPermissions(user, obj).contains(getPermissionName(permission))
    }

    override fun getPermissions(user: UserInfo, obj: String): Set<String> {
        return policyClient.getPermissionsForObject(user.token, obj)
    }

    override fun getPermissions(user: UserInfo): Map<String, Set<String>> {
        return policyClient.getPermissions(user.token)
    }

    private fun getPermissionName(permissionName: String): String {
        // With scope app, read becomes app/read, while app/read, or any name starting with app, is
        // kept unchanged.
        return if (permissionName.startsWith(scope)) {
            permissionName
        } else {
            "$scope/$permissionName"
        }
    }
}
