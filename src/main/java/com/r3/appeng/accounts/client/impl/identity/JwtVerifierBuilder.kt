/*
 * Collects settings through chained calls, each returning the same builder, then assembles a
 * verifier provider that fetches signing keys over HTTPS from the accounts server through a cache.
 * Before build, the audience, leeway, trust store and server address must be set, because reading
 * an unset lateinit field throws. The issuer defaults to accounts-service and the port to 0.
 */
package com.r3.appeng.accounts.client.impl.identity

import com.auth0.jwk.GuavaCachedJwkProvider
import com.auth0.jwk.JwkProvider
import com.r3.appeng.accounts.client.impl.SslInitializerImpl
import java.nio.file.Path
import java.time.Duration

class JwtVerifierBuilder {
    private lateinit var audience: String
    private var issuer: String = "accounts-service"
    private lateinit var leeway: Duration
    private lateinit var trustStore: Path
    private lateinit var trustStorePassword: String
    private lateinit var serverAddress: String
    private var serverPort: Int = 0

    /**
     * Created on first use, which happens inside build, so withTrustStore must be called before
     * build.
     */
    private val sslInitializer: SslInitializerImpl by lazy {
        SslInitializerImpl(trustStore, trustStorePassword)
    }

    fun withIssuer(issuer: String) = apply { this.issuer = issuer }

    fun withAudience(audience: String) = apply { this.audience = audience }

    fun withLeeway(leeway: Duration) = apply { this.leeway = leeway }

    fun withTrustStore(trustStore: Path, trustStorePassword: String) = apply {
        this.trustStore = trustStore
        this.trustStorePassword = trustStorePassword
    }

    fun withAccountsServer(address: String, port: Int) = apply {
        this.serverAddress = address
        this.serverPort = port
    }

    fun build(): JwtVerifierProvider {
        val jwkAddress = "https://${serverAddress}:${serverPort}"
        val jwkProvider = GuavaCachedJwkProvider(HttpsJwkProvider(jwkAddress, sslInitializer))
        return JwtVerifierProviderImpl(jwkProvider, issuer, audience, leeway)
    }
}
