/*
 * Combines a DevIdentityVerifierBuilder and a DevPolicyEnforcerBuilder behind one fluent API, so
 * that each token pattern is registered with both at once. anyToken and matchToken add the pattern
 * to each sub-builder and wrap the two returned builders in DevClientsTokenBuilderImpl, whose
 * and() leads back here for the next pattern. fromFile drives matchToken from a text file, and
 * build returns the verifier and the enforcer as a pair.
 */
package com.r3.appeng.accounts.client.dev

import com.r3.appeng.accounts.client.ClientsBuilder
import com.r3.appeng.accounts.client.IdentityVerifier
import com.r3.appeng.accounts.client.PolicyEnforcer
import java.io.File

class DevClientsBuilder : ClientsBuilder {
    companion object {
        private const val IDENTITY_MARKER = "identity"
        private const val POLICY_MARKER = "policy"
        private const val DELIMITER = ";"
        private const val IDENTITY_DATA_SIZE = 2
        private const val POLICY_DATA_SIZE = 3
    }

    interface DevBuilder<T> {
        fun and(): T
    }

    interface DevClientsTokenBuilder :
        DevIdentityVerifierBuilder.UserInfoBuilder<DevClientsBuilder>,
        DevPolicyEnforcerBuilder.PermissionBuilder<DevClientsBuilder>

    /**
     * Calls to withUserId and withPermission are delegated to the two sub-builders. Both delegated
     * interfaces inherit and(), so this class must override it to return the shared parent. Each
     * delegate's method returns that delegate's own builder, so a chain continues only on that
     * side.
     */
    private class DevClientsTokenBuilderImpl(
        identity: DevIdentityVerifierBuilder.UserInfoBuilder<DevClientsBuilder>,
        permission: DevPolicyEnforcerBuilder.PermissionBuilder<DevClientsBuilder>,
        private val parent: DevClientsBuilder
    ) : DevIdentityVerifierBuilder.UserInfoBuilder<DevClientsBuilder> by identity,
        DevPolicyEnforcerBuilder.PermissionBuilder<DevClientsBuilder> by permission,
        DevClientsTokenBuilder {

        override fun and(): DevClientsBuilder {
            return parent
        }
    }

    private val identityVerifierBuilder = DevIdentityVerifierBuilder()
    private val devPolicyEnforcerBuilder = DevPolicyEnforcerBuilder()

    // Lines starting with "identity" or "policy" open a section; entries are ";"-separated
    // (token regex;userId) or (token regex;object;permission).
    fun fromFile(file: File): DevClientsBuilder {
        // Section flags: lines that come before the first marker match no branch and are ignored.
        var inIdentity = false
        var inPolicy = false
        file.readLines().forEach {
            when {
                // The marker test is a case-insensitive prefix match, so a line such as
                // "Identities" also opens the identity section.
                it.toLowerCase().startsWith(IDENTITY_MARKER) -> {
                    inIdentity = true
                    inPolicy = false
                }
                it.toLowerCase().startsWith(POLICY_MARKER) -> {
                    inIdentity = false
                    inPolicy = true
                }
                inIdentity -> {
                    val data = it.split(DELIMITER)
                    // Lines with the wrong field count are skipped. For example, "user-.*;alice"
                    // splits into two fields and maps matching tokens to userId alice, while
                    // "a;b;" splits into three fields and is dropped.
                    if (data.size == IDENTITY_DATA_SIZE) {
                        // matchToken registers the pattern with both sub-builders, so an identity
                        // line also creates a policy entry that has no permissions.
                        matchToken(data[0]).withUserId(data[1])
                    }
                }
                inPolicy -> {
                    val data = it.split(DELIMITER)
                    if (data.size == POLICY_DATA_SIZE) {
                        matchToken(data[0]).withPermission(data[1], data[2])
                    }
                }
            }
        }
        return this
    }

    fun anyToken(): DevClientsTokenBuilder {
        val identity = identityVerifierBuilder.anyToken(this)
        val perm = devPolicyEnforcerBuilder.anyToken(this)
        return DevClientsTokenBuilderImpl(identity, perm, this)
    }

    fun matchToken(regex: String): DevClientsTokenBuilder {
        val identity = identityVerifierBuilder.matchToken(this, regex)
        val perm = devPolicyEnforcerBuilder.matchToken(this, regex)
        return DevClientsTokenBuilderImpl(identity, perm, this)
    }

    override fun build(): Pair<IdentityVerifier, PolicyEnforcer> {
        return identityVerifierBuilder.build() to devPolicyEnforcerBuilder.build()
    }

}
