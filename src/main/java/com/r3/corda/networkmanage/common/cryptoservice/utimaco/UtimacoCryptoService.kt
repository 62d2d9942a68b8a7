package com.r3.corda.networkmanage.common.cryptoservice.utimaco

import CryptoServerAPI.CryptoServerException
import CryptoServerCXI.CryptoServerCXI.KeyAttributes
import CryptoServerJCE.CryptoServerProvider
import com.r3.corda.networkmanage.common.cryptoservice.CryptoService
import com.r3.corda.networkmanage.common.cryptoservice.CryptoServiceException
import com.r3.corda.networkmanage.common.cryptoservice.JCACryptoService
import com.r3.corda.networkmanage.common.cryptoservice.authentication.UtimacoAuthenticationCredentials
import com.r3.corda.networkmanage.common.cryptoservice.authentication.UtimacoCardReaderCredentials
import com.r3.corda.networkmanage.common.cryptoservice.authentication.UtimacoKeyFileCredentials
import com.r3.corda.networkmanage.common.cryptoservice.authentication.UtimacoPasswordCredentials
import com.r3.corda.networkmanage.common.cryptoservice.keygeneration.UtimacoKeyConfig
import com.r3.corda.networkmanage.common.hsm.utils.mapCryptoServerException
import com.r3.corda.networkmanage.common.signer.AuthenticationException
import net.corda.core.crypto.Crypto
import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal

/**
 * Utimaco CryptoServer backend. Users log in through the provider's CryptoServer session; keys are
 * generated there from [keyTemplate] and then found through the provider's key store, which shows
 * the same key group.
 *
 * @param authThreshold how many users must be logged in before the keys may be used.
 */
class UtimacoCryptoService(cryptoServerProvider: CryptoServerProvider,
                           private val keyTemplate: KeyAttributes,
                           private val authThreshold: Int
) : JCACryptoService<UtimacoAuthenticationCredentials, UtimacoKeyConfig>(KeyStore.getInstance(KEYSTORE_TYPE, cryptoServerProvider), cryptoServerProvider) {

    companion object {
        const val KEYSTORE_TYPE = "CryptoServer"
    }

    /**
     * The provider settings, written one "name = value" line per property: IP lists the device's
     * addresses, KP_group and KP_specifier name the key group the key store shows.
     */
    @Suppress("PropertyName")
    data class CryptoServerProviderConfig(val IP: String, val KP_group: String, val KP_specifier: Int)

    private val cryptoServer = cryptoServerProvider.cryptoServer

    /**
     * Usernames in login order; a user who logs in again is not listed twice.
     */
    private val _authenticatedUsers = mutableListOf<String>()

    override fun generateAndStoreKeyPair(keyConfig: UtimacoKeyConfig): PublicKey {
        val alias = keyConfig.alias
        try {
            return ensureAuthenticated {
                val signatureScheme = CryptoService.signatureSchemeForCurve[keyConfig.curve]
                        ?: throw CryptoServiceException("Unknown curve ${keyConfig.curve} for key generation.")
                // Group and specifier come from the template; an existing key is replaced only when
                // the config says override.
                val attributes = KeyAttributes().apply {
                    algo = keyTemplate.algo
                    group = keyTemplate.group
                    specifier = keyTemplate.specifier
                    name = alias
                    curve = keyConfig.curve
                }
                val publicKey = cryptoServer.generateKey(attributes, keyConfig.override)
                keyStore.load(null, null)
                // The new key has no certificate, and getPublicKey reads the certificate, so a
                // self-signed one is stored until updateCertificate replaces it.
                val privateKey = keyStore.getKey(alias, null) as PrivateKey
                keyStore.setKeyEntry(alias, privateKey, null, createBasicSelfSignedCert(X500Principal("O=$alias"), signatureScheme, KeyPair(publicKey, privateKey)))
                Crypto.toSupportedPublicKey(publicKey)
            }
        } catch (serviceException: CryptoServiceException) {
            throw serviceException
        } catch (exception: Exception) {
            throw CryptoServiceException("Cannot generate and store key entry for alias $alias", mapCryptoServerException(exception))
        }
    }

    override fun updateCertificate(keyConfig: UtimacoKeyConfig, certificateChain: List<X509Certificate>) {
        // Only the first certificate of the chain is stored; an empty chain throws
        // NoSuchElementException.
        updateCertificate(keyConfig.alias, certificateChain.first())
    }

    override fun authenticate(credentials: UtimacoAuthenticationCredentials) {
        try {
            when (credentials) {
                is UtimacoPasswordCredentials -> cryptoServer.loginPassword(credentials.username, credentials.password)
                is UtimacoKeyFileCredentials -> cryptoServer.loginKeyFile(credentials.username, credentials.keyFile, credentials.password)
                is UtimacoCardReaderCredentials -> cryptoServer.loginSmartCard(credentials.username, credentials.device)
                else -> throw AuthenticationException("Unknown Utimaco authentication type ${credentials::class.java.name}")
            }
        } catch (e: CryptoServerException) {
            throw AuthenticationException("Login of user ${credentials.username} failed: ${mapCryptoServerException(e).message}")
        }
        // Reached only if the login did not throw, so a refused user is not recorded.
        if (credentials.username !in _authenticatedUsers) _authenticatedUsers += credentials.username
        keyStore.load(null, null)
    }

    override fun isAuthenticated(): Boolean = _authenticatedUsers.size >= authThreshold

    override fun getAuthenticatedUsers(): List<String> = _authenticatedUsers.toList()

    override fun logOut() {
        cryptoServer.logoff()
        _authenticatedUsers.clear()
    }
}
