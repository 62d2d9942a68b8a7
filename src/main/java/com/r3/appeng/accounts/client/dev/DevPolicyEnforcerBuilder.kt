/*
 * Mirrors DevIdentityVerifierBuilder for permissions: each token pattern gets a
 * PermissionBuilderImpl that collects actions per domain. build turns the patterns into Regexes,
 * each paired with its map, and hands them to DevPolicyEnforcer. The internal anyToken and
 * matchToken take the and() target from the caller, which is how DevClientsBuilder shares them.
 */
package com.r3.appeng.accounts.client.dev

import com.r3.appeng.accounts.client.PolicyEnforcer
import kotlin.text.Regex

class DevPolicyEnforcerBuilder {
    private val permissionList: MutableList<Pair<String, PermissionBuilderImpl<*>>> = matcherListOf()

    interface PermissionBuilder<T> : DevClientsBuilder.DevBuilder<T> {
        fun withPermission(domain: String, action: String): PermissionBuilder<T>
    }

    private class PermissionBuilderImpl<T>(private val parent: T) : PermissionBuilder<T> {
        /**
         * The linked map and sets keep domains and actions in insertion order, and adding an
         * action a second time changes nothing.
         */
        private val permissionMap: MutableMap<String, MutableSet<String>> = linkedMapOf()
        override fun and(): T {
            return parent
        }

        override fun withPermission(domain: String, action: String): PermissionBuilder<T> {
            // For example, withPermission("doc","read") followed by withPermission("doc","write")
            // leaves doc mapped to {read, write}.
            permissionMap.putIfAbsent(domain, linkedSetOf())
            permissionMap[domain]?.add(action)
            return this
        }

        fun build(): MutableMap<String, MutableSet<String>> {
            return permissionMap
        }


    }

    fun anyToken(): PermissionBuilder<DevPolicyEnforcerBuilder> {
        return anyToken(this)
    }

    fun matchToken(regex: String): PermissionBuilder<DevPolicyEnforcerBuilder> {
        return matchToken(this, regex)
    }


    fun build(): PolicyEnforcer {
        // The catch-all ".*" goes last, so a token that a specific pattern matches gets that entry.
        val list = permissionList.sortedBy { it.first == ".*" }.map { Regex(it.first) to it.second.build() }
        return DevPolicyEnforcer(list)
    }

    internal fun <T> anyToken(parent: T): PermissionBuilder<T> {
        // The catch-all is requested at position 0, but build's stable sort moves every ".*" entry
        // after the others.
        return addMatcher(parent, ".*", 0)
    }

    internal fun <T> matchToken(parent: T, regex: String): PermissionBuilder<T> {
        return addMatcher(parent, regex)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> addMatcher(parent: T, regex: String, index: Int? = null): PermissionBuilder<T> {
        return permissionList.addOrGet(parent, regex, ::PermissionBuilderImpl, index) as PermissionBuilder<T>
    }
}
