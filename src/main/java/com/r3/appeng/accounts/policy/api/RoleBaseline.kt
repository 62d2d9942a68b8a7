/*
 * Supplies a scope and role blueprints, each paired with a baseline action and grouped under Long
 * keys.
 */
package com.r3.appeng.accounts.policy.api

import com.r3.appeng.accounts.policy.core.domain.RoleBlueprint

import kotlin.Pair

interface RoleBaseline {

    fun getScope(): String

    fun getBaseline(): Map<Long, Set<Pair<RoleBaselineAction, RoleBlueprint>>>

}
