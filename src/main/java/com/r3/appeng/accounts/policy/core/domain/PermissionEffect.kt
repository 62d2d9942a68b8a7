/*
 * Whether a permission assignment allows or denies its permission.
 */
package com.r3.appeng.accounts.policy.core.domain

enum class PermissionEffect {
    ALLOW,
    DENY
}
