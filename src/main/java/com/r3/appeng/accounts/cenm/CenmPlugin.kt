/*
 * Acts as the PF4J plugin entry for the CENM scope. PF4J discovers its nested @Extension class,
 * which creates a new permission baseline and a new role baseline on each call. The role baseline
 * is never null here.
 */
package com.r3.appeng.accounts.cenm

import com.r3.appeng.accounts.policy.api.PermissionBaseline
import com.r3.appeng.accounts.policy.api.PolicyBaseline
import com.r3.appeng.accounts.policy.api.RoleBaseline
import org.pf4j.Extension
import org.pf4j.Plugin
import org.pf4j.PluginWrapper

class CenmPlugin(wrapper: PluginWrapper) : Plugin(wrapper) {

    @Extension
    class BaselineImpl : PolicyBaseline {

        override fun getPermissionBaseline(): PermissionBaseline {
            return PermissionBaselineImpl()
        }

        override fun getRoleBaseline() : RoleBaseline? {
            return RoleBaselineImpl()
        }
    }


}
