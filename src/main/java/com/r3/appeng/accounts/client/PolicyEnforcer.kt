package com.r3.appeng.accounts.client

@Suppress("FunctionName")
interface PolicyEnforcer {
    /**
     * @param user The user that performs the action.
     * @param obj The object that is being accessed.
     * @param permission The permission that the user is trying to use.
     * */
    fun hasPermission(user: UserInfo, obj: String, permission: String): Boolean
    fun getPermissions(user: UserInfo, obj: String): Set<String>
    /**
     * This overload takes no obj and returns permission sets keyed by String, rather than one set.
     */
    fun getPermissions(user: UserInfo): Map<String, Set<String>>
}
