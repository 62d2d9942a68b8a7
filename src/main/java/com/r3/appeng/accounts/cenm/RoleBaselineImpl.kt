/*
 * Publishes the CENM role baseline the same way as the permissions: one version key, V1 (1),
 * mapped to RoleBaselineV1.roles, with scope "CENM".
 */
package com.r3.appeng.accounts.cenm

import com.r3.appeng.accounts.policy.api.RoleBaseline
import com.r3.appeng.accounts.policy.api.RoleBaselineAction
import com.r3.appeng.accounts.policy.core.domain.RoleBlueprint

class RoleBaselineImpl : RoleBaseline {
    override fun getBaseline(): Map<Long, Set<Pair<RoleBaselineAction, RoleBlueprint>>> {
        return mapOf(Constants.V1 to RoleBaselineV1.roles)
    }

    override fun getScope(): String {
        return Constants.SCOPE
    }
}
