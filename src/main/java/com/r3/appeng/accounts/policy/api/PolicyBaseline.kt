/*
 * PF4J extension point giving a permission baseline and an optional role baseline.
 */
package com.r3.appeng.accounts.policy.api

import org.pf4j.ExtensionPoint

interface PolicyBaseline : ExtensionPoint {

    fun getPermissionBaseline(): PermissionBaseline
    fun getRoleBaseline(): RoleBaseline?

}
