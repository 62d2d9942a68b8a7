/*
 * Collects server, trust-store and per-client settings through a fluent chain, then assembles an
 * identity verifier and a policy enforcer that both use HTTPS to the same host and port. The two
 * sub-builders are single instances with this object as parent; their and() returns to it, and
 * their build() reads the parent's server and SSL settings. Every lateinit setting must be
 * supplied before build(), or reading it throws UninitializedPropertyAccessException.
 */
package com.r3.appeng.accounts.client.impl

import com.auth0.jwk.GuavaCachedJwkProvider
import com.auth0.jwk.JwkProvider
import com.r3.appeng.accounts.client.IdentityVerifier
import com.r3.appeng.accounts.client.PolicyEnforcer
import com.r3.appeng.accounts.client.impl.identity.HttpsJwkProvider
import com.r3.appeng.accounts.client.impl.identity.IdentityVerifierImpl
import com.r3.appeng.accounts.client.impl.identity.JwtVerifierProviderImpl
import com.r3.appeng.accounts.client.impl.policy.PolicyClient
import com.r3.appeng.accounts.client.impl.policy.PolicyClientImpl
import com.r3.appeng.accounts.client.impl.policy.PolicyEnforcerImpl
import com.r3.appeng.accounts.client.impl.policy.SimpleHttpClientImpl
import java.net.URL
import java.nio.file.Path
import java.time.Duration

class ClientsBuilderImpl: ActualClientsBuilder {
    /**
     * The trust-store fields are read only when sslInitializer is first accessed, which happens
     * inside build().
     */
    private lateinit var trustStore: Path
    private lateinit var trustStorePassword: String
    private lateinit var serverAddress: String
    /**
     * Set together with serverAddress, which has no default, so withAccountsServer must be called
     * even though the port starts at 0.
     */
    var serverPort: Int = 0

    /**
     * identityVerifier() and policyEnforcer() return these same instances every time, so repeated
     * sections add to one shared configuration.
     */
    private val identityVerifierBuilder = IdentityVerifierBuilderImpl(this)
    private val policyEnforcerBuilder = PolicyEnforcerBuilderImpl(this)


    override fun withTrustStore(trustStore: Path, trustStorePassword: String): ActualClientsBuilder {
        this.trustStore = trustStore
        this.trustStorePassword = trustStorePassword
        return this
    }

    override fun withAccountsServer(address: String, port: Int): ActualClientsBuilder {
        this.serverAddress = address
        this.serverPort = port
        return this
    }

    override fun identityVerifier(): ActualClientsBuilder.IdentityVerifierBuilder {
        return identityVerifierBuilder
    }

    override fun policyEnforcer(): ActualClientsBuilder.PolicyEnforcerBuilder {
        return policyEnforcerBuilder
    }

    /**
     * The identity verifier is built first; each call creates new clients but reuses the one
     * lazily created sslInitializer.
     */
    override fun build(): Pair<IdentityVerifier, PolicyEnforcer> {
        return Pair(identityVerifierBuilder.build(), policyEnforcerBuilder.build())
    }

    private class IdentityVerifierBuilderImpl(private val parent: ClientsBuilderImpl) : ActualClientsBuilder.IdentityVerifierBuilder {
        /**
         * Used unless withIssuer replaces it; audience and leeway have no default and must be set.
         */
        private var issuer: String = "accounts-service"
        private lateinit var audience: String
        private lateinit var leeway: Duration

        override fun withIssuer(issuer: String): ActualClientsBuilder.IdentityVerifierBuilder {
            this.issuer = issuer
            return this
        }

        override fun withAudience(audience: String): ActualClientsBuilder.IdentityVerifierBuilder {
            this.audience = audience
            return this
        }

        override fun withLeeway(leeway: Duration): ActualClientsBuilder.IdentityVerifierBuilder {
            this.leeway = leeway
            return this
        }

        override fun and(): ActualClientsBuilder {
            return parent
        }

        fun build(): IdentityVerifier {
            val address = "https://${parent.serverAddress}:${parent.serverPort}"
            // Keys fetched over HTTPS are cached by the Guava-backed wrapper between lookups.
            val jwkProvider: JwkProvider = GuavaCachedJwkProvider(HttpsJwkProvider(address, parent.sslInitializer))
            return IdentityVerifierImpl(JwtVerifierProviderImpl(jwkProvider, issuer, audience, leeway))
        }
    }

    private class PolicyEnforcerBuilderImpl(private val parent: ClientsBuilderImpl) : ActualClientsBuilder.PolicyEnforcerBuilder {
        /**
         * Must be set with withScope before build(), as there is no default scope.
         */
        private lateinit var scope: String

        override fun withScope(scope: String): ActualClientsBuilder.PolicyEnforcerBuilder {
            this.scope = scope
            return this
        }

        override fun and(): ActualClientsBuilder {
            return parent
        }

        fun build(): PolicyEnforcer {
            val baseUrl = URL("https://${parent.serverAddress}:${parent.serverPort}")
            val client: PolicyClient = PolicyClientImpl(baseUrl, SimpleHttpClientImpl(parent.sslInitializer))
            return PolicyEnforcerImpl(client, scope)
        }
    }

    /**
     * Created on first access from the trust-store settings, then shared by the JWK provider and
     * the policy HTTP client.
     */
    val sslInitializer: SslInitializerImpl by lazy {
        SslInitializerImpl(trustStore, trustStorePassword)
    }
}
