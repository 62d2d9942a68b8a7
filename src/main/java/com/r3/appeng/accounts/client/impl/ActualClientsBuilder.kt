package com.r3.appeng.accounts.client.impl

import com.r3.appeng.accounts.client.ClientsBuilder
import java.nio.file.Path
import java.time.Duration

/**
 * Builder for [PolicyEnforcer] and [IdentityVerifier].
 *
 * This extends the public client builder API by allowing creating the fields that are needed by
 * [ActualClientsBuilder.IdentityVerifierBuilder] and [ActualClientsBuilder.PolicyEnforcerBuilder].
 */
interface ActualClientsBuilder : ClientsBuilder {
    /**
     * Specify the trust store to use for connecting to the JWK and policy REST endpoints
     */
    fun withTrustStore(trustStore: Path, trustStorePassword: String) : ActualClientsBuilder
    /**
     * Specify the address of the accounts server.
     */
    fun withAccountsServer(address: String, port: Int) : ActualClientsBuilder

    /**
     * Initiate the builder for [IdentityVerifier]
     */
    fun identityVerifier() : IdentityVerifierBuilder

    /**
     * Initiate the builder for [PolicyEnforcer]
     */
    fun policyEnforcer() : PolicyEnforcerBuilder

    /**
     * Builder interface for [IdentityVerifier]
     */
    interface IdentityVerifierBuilder {
        /**
         * Set the issuer that is expected while verifying the JWTs coming in as part of requests
         * @param issuer expected value of "iss" claim. If nothing is set default will likely be used.
         */
        fun withIssuer(issuer: String) : IdentityVerifierBuilder

        /**
         * Set the audience that is expected while verifying the JWTs coming in as part of requests
         * @param audience expected value if any "aud" claim. This is implementation specific and no default should be assumed.
         */
        fun withAudience(audience: String) : IdentityVerifierBuilder

        /**
         * The amount of leeway to be allowed while verifying the JWTs coming in as part of requests
         * @param leeway the amount of jitter allowed in checks during JWT verifications. This is implementation specific and no default should be assumed.
         */

        fun withLeeway(leeway: Duration) : IdentityVerifierBuilder

        /** exit the identity verifier section */
        fun and() : ActualClientsBuilder
    }

    /**
     * Builder interface for [PolicyEnforcer]
     */
    interface PolicyEnforcerBuilder {
        /**
         * The scope to be used for checking permissions. Usually this is the name of the service
         * @param scope specify the scope at which the policy needs to be enforced. Might be the service name or something else.
         */
        fun withScope(scope: String) : PolicyEnforcerBuilder
        /** exit the policy enforcer section */
        fun and() : ActualClientsBuilder
    }
}
