/*
 * Signs data and manages EC key pairs held in a Cloud HSM through a JCA KeyStore and Provider,
 * with certificates kept in a separate X509KeyStore. Each logical alias maps to three entries:
 * "<alias>:private" and "<alias>:public" in the HSM keystore, and plain "<alias>" in the
 * certificate store; for alias "root" these are "root:private", "root:public" and "root". Login
 * goes through the Cavium LoginManager, and authenticate records each user name in a shared
 * synchronized list. Most operations run their work inside ensureAuthenticated. Failures are
 * wrapped in CryptoServiceException, and one that is already of that type is rethrown unchanged.
 */
package com.r3.corda.networkmanage.common.cryptoservice.cloudhsm

import com.cavium.cfm2.CFM2Exception
import com.cavium.cfm2.LoginManager
import com.cavium.key.parameter.CaviumECGenParameterSpec
import com.cavium.provider.CaviumProvider
import com.r3.corda.networkmanage.common.cryptoservice.CryptoService
import com.r3.corda.networkmanage.common.cryptoservice.CryptoServiceException
import com.r3.corda.networkmanage.common.cryptoservice.JCACryptoService
import com.r3.corda.networkmanage.common.cryptoservice.authentication.CloudHsmPasswordCredentials
import com.r3.corda.networkmanage.common.cryptoservice.keygeneration.AmazonCloudHsmKeyConfig
import net.corda.core.crypto.Crypto
import net.corda.core.crypto.SignatureScheme
import net.corda.nodeapi.internal.crypto.X509KeyStore
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.Security
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import javax.security.auth.x500.X500Principal

/**
 * Service to perform signing operation with keys stored in the AWS Cloud HSM.
 */
class AmazonCloudHsmCryptoService(keyStore: KeyStore,
                                  provider: Provider,
                                  private val certificateStore: X509KeyStore
) : JCACryptoService<CloudHsmPasswordCredentials, AmazonCloudHsmKeyConfig>(keyStore, provider) {

    /**
     * Appended on each successful login, so a repeated login of the same user adds a duplicate
     * entry; it is emptied only when logout succeeds.
     */
    private val _authenticatedUsers = Collections.synchronizedList(mutableListOf<String>())
    private val loginManager = LoginManager.getInstance()

    init {
        // Security.addProvider returns -1 and changes nothing when a provider of the same name is
        // already installed, so building several services does not stack providers.
        Security.addProvider(CaviumProvider())
    }

    /**
     * Stores only the first certificate of the chain in the certificate store, then rewrites the
     * private key entry with the whole chain; an empty chain fails at first() and is wrapped by
     * the generic catch.
     */
    override fun updateCertificate(keyConfig: AmazonCloudHsmKeyConfig, certificateChain: List<X509Certificate>) {
        val privateAlias = keyConfig.alias + ":private"
        val alias = keyConfig.alias
        try {
            return ensureAuthenticated {
                if (!keyStore.containsAlias(privateAlias)) {
                    throw CryptoServiceException("Key with alias $privateAlias not found in HSM.")
                }
                val privateKey = keyStore.getKey(privateAlias, null) as PrivateKey
                // Save certificate in the certificate store.
                certificateStore.setCertificate(alias, certificateChain.first())
                certificateStore.save()
                // Update certificate chain for current private key.
                keyStore.setKeyEntry(privateAlias, privateKey, null, certificateChain.toTypedArray())
            }
        } catch (e: CryptoServiceException) {
            // Rethrown as-is so the not-found message is not wrapped a second time.
            throw e
        } catch (e: Exception) {
            throw CryptoServiceException("Cannot update certificate for key with alias $privateAlias", e)
        }
    }

    /**
     * Reads the HSM public entry and converts it with Crypto.toSupportedPublicKey; any failure,
     * including a missing entry that fails the cast, becomes a CryptoServiceException.
     */
    override fun getPublicKey(alias: String): PublicKey {
        val publicAlias = alias + ":public"
        try {
            return ensureAuthenticated {
                // Get public key stored in the HSM.
                val key = keyStore.getKey(publicAlias, null) as PublicKey
                Crypto.toSupportedPublicKey(key)
            }
        } catch (e: Exception) {
            throw CryptoServiceException("Cannot get public key for alias $publicAlias")
        }
    }

    /**
     * Uses the plain alias because certificates live in the certificate store, not under the
     * ":public" or ":private" names.
     */
    override fun getCertificate(alias: String): Certificate {
        return ensureAuthenticated {
            try {
                certificateStore.getCertificate(alias)
            } catch (e: Exception) {
                throw CryptoServiceException("Cannot get certificate for alias $alias")
            }
        }
    }

    override fun generateAndStoreKeyPair(keyConfig: AmazonCloudHsmKeyConfig): PublicKey {
        val curve = keyConfig.curve
        val publicAlias = keyConfig.alias + ":public"
        val privateAlias = keyConfig.alias + ":private"
        val alias = keyConfig.alias
        try {
            return ensureAuthenticated {
                val keyGen = KeyPairGenerator.getInstance("EC", provider)
                val spec = CaviumECGenParameterSpec(curve, publicAlias, privateAlias, true, true)
                keyGen.initialize(spec)
                val keyPair = keyGen.generateKeyPair()
                // Curves without an entry in signatureSchemeForCurve reach the else branch and
                // raise "Unknown curve".
                val signatureScheme = CryptoService.signatureSchemeForCurve[curve]
                if (signatureScheme != null) {
                    // The self-signed certificate's subject is built from the alias, e.g. alias
                    // "root" gives "O=root".
                    val principal = X500Principal("O=$alias")
                    val certificate = createBasicSelfSignedCert(principal, signatureScheme, keyPair)
                    // Store private key with self-signed certificate in Cloud HSM first.
                    keyStore.setKeyEntry(privateAlias, keyPair.private, null, certificate)
                    // Save certificate in the certificate store.
                    certificateStore.setCertificate(alias, certificate.first() as X509Certificate)
                    certificateStore.save()
                    // Return public part of key back.
                    Crypto.toSupportedPublicKey(keyPair.public)
                } else {
                    throw CryptoServiceException("Unknown curve $curve for key generation.")
                }
            }
        } catch (e: CryptoServiceException) {
            throw e
        } catch (e: Exception) {
            throw CryptoServiceException("Cannot generate and store key entry for alias $privateAlias", e)
        }
    }

    override fun authenticate(credentials: CloudHsmPasswordCredentials) {
        // Login runs first, so if it throws, the user is never recorded.
        loginManager.login(credentials.partition, credentials.user, credentials.pass)
        _authenticatedUsers += credentials.user
    }

    override fun isAuthenticated(): Boolean {
        // Any recorded user counts; no particular user or partition is checked.
        return _authenticatedUsers.isNotEmpty()
    }

    override fun getAuthenticatedUsers(): List<String> {
        // Returns the live synchronized list, so callers see later logins and logouts.
        return _authenticatedUsers
    }

    override fun logOut() {
        try {
            // If logout throws CFM2Exception, the list is not cleared and only a message is
            // logged.
            loginManager.logout()
            _authenticatedUsers.clear()
        } catch (e: CFM2Exception) {
            ctx.ops.info { "User already logged out" }
        }
    }

    override fun containsKey(alias: String): Boolean {
        val publicAlias = alias + ":public"
        // Checks only the public entry and does not go through ensureAuthenticated.
        return keyStore.containsAlias(publicAlias)
    }

    override fun sign(alias: String, data: ByteArray, signAlgorithm: String?, password: String?): ByteArray {
        val privateAlias = alias + ":private"
        return ensureAuthenticated {
            try {
                val privateKey = keyStore.getKey(privateAlias, null) as PrivateKey
                // Adding default signature algorithm based on key type.
                val defaultSignAlgo = if (privateKey.algorithm == "RSA")
                    "SHA256withRSA" else "SHA256withECDSA"
                val sig = Signature.getInstance(signAlgorithm ?: defaultSignAlgo, provider)
                sig.initSign(privateKey)
                sig.update(data)
                sig.sign()
            } catch (e: TypeCastException) {
                throw CryptoServiceException("No key found for alias $privateAlias")
            }
        }
    }

    override fun delete(alias: String) {
       ensureAuthenticated {
           // Deletion always fails, even after ensureAuthenticated runs the block.
           throw UnsupportedOperationException("Delete is not supported in the CloudHSM keystore")
       }
    }
}
