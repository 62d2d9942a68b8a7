package com.r3.appeng.accounts.policy.api

/**
 * The action to take on a role defined in the baseline.
 */
enum class RoleBaselineAction {

    /**
     * Add the role, or update it if it exists.
     */
    ADD_OR_UPDATE

}
