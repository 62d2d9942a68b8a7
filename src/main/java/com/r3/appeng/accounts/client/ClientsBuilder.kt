/*
 * Builds the identity verifier and the policy enforcer together as one pair.
 */
package com.r3.appeng.accounts.client

interface ClientsBuilder {
    fun build(): Pair<IdentityVerifier, PolicyEnforcer>
}
