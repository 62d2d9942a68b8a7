/*
 * Publishes the CENM permission set as a versioned map. Its single key, V1 (1), maps to
 * PermissionBaselineV1.permissions, and the scope is always "CENM".
 */
package com.r3.appeng.accounts.cenm

import com.r3.appeng.accounts.policy.api.PermissionBaseline
import com.r3.appeng.accounts.policy.api.PermissionBaselineAction
import com.r3.appeng.accounts.policy.core.domain.PermissionBlueprint

class PermissionBaselineImpl : PermissionBaseline {
    override fun getBaseline(): Map<Long, Set<Pair<PermissionBaselineAction, PermissionBlueprint>>> {
        return mapOf(Constants.V1 to PermissionBaselineV1.permissions)
    }

    override fun getScope(): String {
        return Constants.SCOPE
    }

}
