package com.r3.appeng.accounts.client.impl.policy

/**
 * Every call takes the caller's JWT, so one client can serve many users.
 */
interface PolicyClient {
    /**
     * Retrieves the full permission model with: Map<objectName, Set<permissionNames>>
     *
     * @param token The JWT to authenticate with.
     *
     * @return The full map with the permission model.
     */
    fun getPermissions(token: String): Map<String, Set<String>>

    /**
     * Retrieves the permissions for a single object.
     *
     * @param token The JWT token identifying the user.
     * @param obj The full name of the object or group of objects for which you want the user's permissions.
     *
     * @return Set with the names of the permissions. Never NULL.
     */
    fun getPermissionsForObject(token: String, obj: String): Set<String>
}
