/*
 * Pairs a permission name with whether it is allowed or denied.
 */
package com.r3.appeng.accounts.policy.core.domain

data class PermissionAssignmentBlueprint(val permission: String, val effect: PermissionEffect)
