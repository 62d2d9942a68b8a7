/*
 * Supplies a scope and permission blueprints, each paired with a baseline action and grouped under
 * Long keys.
 */
package com.r3.appeng.accounts.policy.api

import com.r3.appeng.accounts.policy.core.domain.PermissionBlueprint

import kotlin.Pair

interface PermissionBaseline {

    fun getScope(): String

    fun getBaseline(): Map<Long, Set<Pair<PermissionBaselineAction, PermissionBlueprint>>>

}
