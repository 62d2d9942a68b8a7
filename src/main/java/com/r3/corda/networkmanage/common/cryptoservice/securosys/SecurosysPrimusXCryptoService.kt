/*
 * Exposes a Securosys Primus HSM as a JCA crypto service. authenticate points the thread-local HSM
 * configuration at the host, port and user, logs in with a password and then loads the key store.
 * isAuthenticated points the configuration back at the first recorded user and checks that every
 * recorded user still has a session. logOut ends the session and forgets those users. The
 * _authenticatedUsers list is the state these calls share, so authenticate has to succeed before
 * the key store or its keys are used.
 */
package com.r3.corda.networkmanage.common.cryptoservice.securosys

import com.r3.corda.networkmanage.common.cryptoservice.JCACryptoService
import com.r3.corda.networkmanage.common.cryptoservice.authentication.SecurosysAuthenticationCredentials
import com.r3.corda.networkmanage.common.cryptoservice.authentication.SecurosysPasswordCredentials
import com.r3.corda.networkmanage.common.cryptoservice.keygeneration.SecurosysKeyConfig
import com.r3.corda.networkmanage.common.signer.AuthenticationException
import com.securosys.primus.jce.PrimusAlreadyLoggedOutException
import com.securosys.primus.jce.PrimusConfiguration
import com.securosys.primus.jce.PrimusLogin
import com.securosys.primus.jce.conf.TransportConfiguration

import java.security.KeyPair
import java.security.KeyStore
import java.security.Provider
import java.security.PublicKey
import java.security.cert.Certificate
import java.security.cert.X509Certificate

import javax.security.auth.x500.X500Principal

import net.corda.core.crypto.SignatureScheme
import net.corda.nodeapi.internal.crypto.X509Utilities
import net.corda.nodeapi.internal.crypto.toJca

import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder

class SecurosysPrimusXCryptoService(keyStore: KeyStore,
                                    provider: Provider,
                                    private val host: String,
                                    private val port: Int) : JCACryptoService<SecurosysAuthenticationCredentials, SecurosysKeyConfig>(keyStore, provider) {

    init {
        // Because the HSM configuration is per thread, authenticate and isAuthenticated each set
        // host, port and user for the calling thread.
        PrimusConfiguration.setUseThreadLocalHsmConfiguration(true)
    }

    companion object {
        const val KEY_TYPE = "Primus"
    }

    /**
     * Usernames are kept in login order. If the same user authenticates twice, the name appears
     * twice.
     */
    private val _authenticatedUsers = mutableListOf<String>()

    override fun generateAndStoreKeyPair(keyConfig: SecurosysKeyConfig): PublicKey {
        return generateAndStoreKeyPair(keyConfig.alias, keyConfig.curve)
    }

    override fun updateCertificate(keyConfig: SecurosysKeyConfig, certificateChain: List<X509Certificate>) {
        // Only the first certificate in the chain is stored. An empty list makes first() throw
        // NoSuchElementException.
        updateCertificate(keyConfig.alias, certificateChain.first())
    }

    override fun authenticate(credentials: SecurosysAuthenticationCredentials) {
        PrimusConfiguration.setHsmHostAndPortAndUser(host, port, credentials.username)
        if (credentials is SecurosysPasswordCredentials) {
            PrimusLogin.login(credentials.username, credentials.password.toCharArray())
            _authenticatedUsers.add(credentials.username)
            // The key store is loaded only after the login succeeds and the user is recorded. No
            // stream or password is passed.
            keyStore.load(null, null)
        } else {
            // Only password credentials are supported. Any other credential type fails before
            // login, and the user list is left unchanged.
            throw AuthenticationException("Unknown Securosys authentication type ${credentials::class.java.name}")
        }
    }

    override fun isAuthenticated(): Boolean {
        // Point the thread-local HSM configuration at the first authenticated user
        if (_authenticatedUsers.isNotEmpty()) {
            PrimusConfiguration.setHsmHostAndPortAndUser(host, port, _authenticatedUsers.first())
        }

        // The result is false if no transport configuration is current for this thread, if no user
        // has logged in, or if any recorded user is no longer logged in.
        val configIsSet = TransportConfiguration.getCurrentTransportConfigurationUnchecked() != null
        return configIsSet && _authenticatedUsers.isNotEmpty() && _authenticatedUsers.all {
            PrimusLogin.isLoggedIn(host, port, it)
        }
    }

    override fun getAuthenticatedUsers(): List<String> {
        return _authenticatedUsers.toList()
    }

    override fun logOut() {
        try {
            // Logout takes only the host and port. The user list is cleared even when the HSM
            // reports that nobody was logged in.
            PrimusLogin.logout(host, port)
        } catch (ignored: PrimusAlreadyLoggedOutException) {
            // Nobody was logged in
        }
        _authenticatedUsers.clear()
    }

    override fun createBasicSelfSignedCert(x500Principal: X500Principal, scheme: SignatureScheme, keyPair: KeyPair): Array<Certificate> {
        val validityWindow = X509Utilities.getCertificateValidityWindow(X509Utilities.DEFAULT_VALIDITY_WINDOW.first, X509Utilities.DEFAULT_VALIDITY_WINDOW.second)
        // Issuer and subject are the same principal and the serial number is random. The result is
        // a self-signed certificate covering the default validity window.
        val builder = JcaX509v3CertificateBuilder(x500Principal, generateRandomBigInteger(), validityWindow.first, validityWindow.second, x500Principal, keyPair.public)
        // No SecureRandom is passed, so the Signature is initialised without one.
        val signer = NonCashingContentSignerBuilder.build(scheme, keyPair.private, provider)
        val certificateHolder = builder.build(signer)
        return arrayOf(certificateHolder.toJca())
    }
}
