package com.r3.appeng.accounts.policy.api

/**
 * The action to take on a permission defined in the baseline, if not exists.
 */
enum class PermissionBaselineAction {

    /**
     * Add the permission if not exists.
     */
    ADD

}
