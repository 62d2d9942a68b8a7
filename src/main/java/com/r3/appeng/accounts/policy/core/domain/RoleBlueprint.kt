/*
 * Describes a role by name, with optional metadata and a set of permission assignments that is
 * empty by default.
 */
package com.r3.appeng.accounts.policy.core.domain

data class RoleBlueprint(
    val name: String,
    val displayName: String? = null,
    val objectType: String? = null,
    val description: String? = null,
    val permissions: Set<PermissionAssignmentBlueprint> = emptySet()
)
