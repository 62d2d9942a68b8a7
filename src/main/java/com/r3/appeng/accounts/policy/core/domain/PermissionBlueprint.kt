/*
 * Describes a permission by name; only the name is required, and both flags default to false.
 */
package com.r3.appeng.accounts.policy.core.domain

data class PermissionBlueprint(
        val name: String,
        val displayName: String? = null,
        val description: String? = null,
        val isAdminAllowed: Boolean = false,
        val reserved: Boolean = false)
