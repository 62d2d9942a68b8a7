/*
 * Implements the crypto service contract over one certificate store, reading keys, chains and
 * certificates through its query block and writing through its update block. Every operation in a
 * try block wraps its failure in a CryptoServiceException naming the alias, so callers see one
 * exception type. Key generation stores the new private key under a self-signed certificate, which
 * updateCertificate can later replace with a real chain for the same alias and password. Signing
 * uses either the scheme Corda derives from the key or a named JCA algorithm. Authentication does
 * nothing, so the service reports itself authenticated at all times.
 */
package com.r3.corda.networkmanage.common.cryptoservice.bouncycastle

import com.r3.corda.networkmanage.common.cryptoservice.CryptoService
import com.r3.corda.networkmanage.common.cryptoservice.CryptoServiceException
import com.r3.corda.networkmanage.common.cryptoservice.authentication.BCKeyStoreCredentials
import com.r3.corda.networkmanage.common.cryptoservice.keygeneration.BCKeyConfig
import com.r3.enm.nsutils.HsmX509Utilities
import net.corda.core.crypto.Crypto
import net.corda.core.crypto.newSecureRandom
import net.corda.core.crypto.sha256
import net.corda.core.crypto.internal.cordaBouncyCastleProvider
import net.corda.nodeapi.internal.config.CertificateStore
import net.corda.nodeapi.internal.crypto.addOrReplaceKey
import net.corda.nodeapi.internal.crypto.X509Utilities
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey
import org.bouncycastle.operator.ContentSigner
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.math.BigInteger
import java.security.KeyPair
import java.security.PublicKey
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal

class BCCryptoService(private val keyStore: CertificateStore) : CryptoService<BCKeyStoreCredentials, BCKeyConfig> {

    /**
     * Fixed list handed out by getAuthenticatedUsers; authenticate never changes it.
     */
    private val authenticatedUsers: List<String> = listOf("LocalSigner")

    /**
     * Reads the key pair and the chain in one query call and returns them together; a wrong
     * password or a missing alias surfaces as a CryptoServiceException.
     */
    fun getKeyPairAndCertificateChain(keyAlias: String, keyPassword: String): Pair<KeyPair, List<X509Certificate>> {
        try {
            return keyStore.query {
                val keyPair = getCertificateAndKeyPair(keyAlias, keyPassword).keyPair
                val certificateChain = getCertificateChain(keyAlias)
                Pair(keyPair, certificateChain)
            }
        } catch (e: Exception) {
            throw CryptoServiceException("Cannot retrieve key pair and certificate chain for key with alias $keyAlias", e)
        }
    }

    fun importKey(alias: String, keyPair: KeyPair, keyPassword: String? = null, certificateChain: List<X509Certificate>) {
        try {
            keyStore.update {
                // A null keyPassword falls back to the store's entry password, the same default
                // that sign and getSigner use, so a key imported without a password can later be
                // used by them without one.
                setPrivateKey(alias, keyPair.private, certificateChain, keyPassword ?: keyStore.entryPassword)
            }
        } catch (e: Exception) {
            throw CryptoServiceException("Cannot import key with alias $alias", e)
        }
    }

    fun setCertificate(alias: String, certificate: X509Certificate) {
        try {
            keyStore.update {
                setCertificate(alias, certificate)
            }
        } catch (e: Exception) {
            throw CryptoServiceException("Cannot set certificate for entry with alias $alias", e)
        }
    }

    override fun generateAndStoreKeyPair(keyConfig: BCKeyConfig): PublicKey {
        try {
            val signatureScheme = Crypto.findSignatureScheme(keyConfig.algorithm)
            val keyPair = Crypto.generateKeyPair(signatureScheme)
            // A private key entry needs a certificate chain, so a self-signed one is made; its
            // subject is O= plus the alias, for example O=root for alias root.
            val selfSignCert = X509Utilities.createSelfSignedCACertificate(X500Principal("O=${keyConfig.alias}"), keyPair)
            keyStore.update {
                setPrivateKey(keyConfig.alias, keyPair.private, listOf(selfSignCert), keyConfig.password)
            }

            // EC public keys are returned in cleaned form
            return if (keyPair.public is BCECPublicKey) HsmX509Utilities.cleanEcdsaPublicKey(keyPair.public as BCECPublicKey) else keyPair.public
        } catch (e: Exception) {
            throw CryptoServiceException("Cannot generate key for alias ${keyConfig.alias} and algorithm ${keyConfig.algorithm}", e)
        }
    }

    override fun updateCertificate(keyConfig: BCKeyConfig, certificateChain: List<X509Certificate>) {
        try {
            keyStore.update {
                val privateKey = getPrivateKey(keyConfig.alias, keyConfig.password)
                // Reads the private key with the config password and stores it again under the
                // same alias with the new chain; a null password fails here and is reported as a
                // CryptoServiceException.
                addOrReplaceKey(internal, keyConfig.alias, privateKey, keyConfig.password!!.toCharArray(), certificateChain.toTypedArray())
            }
        } catch (e: Exception) {
            throw CryptoServiceException("Cannot update certificate for key with alias ${keyConfig.alias}", e)
        }
    }

    override fun containsKey(alias: String): Boolean {
        // No try block, so errors from the store reach the caller unwrapped.
        return keyStore.contains(alias)
    }

    override fun getPublicKey(alias: String): PublicKey {
        try {
            return keyStore.query {
                getPublicKey(alias)
            }
        } catch (e: Exception) {
            throw CryptoServiceException("Cannot get public key for alias $alias", e)
        }
    }

    override fun getCertificate(alias: String): Certificate {
        try {
            return keyStore.query {
                getCertificate(alias)
            }
        } catch (e: Exception) {
            throw CryptoServiceException("Cannot get certificate for alias $alias", e)
        }
    }

    override fun sign(alias: String, data: ByteArray, signAlgorithm: String?, password: String?): ByteArray {
        // Resolved before the try so that both signing paths below use the same default password.
        val keyPassword = password ?: keyStore.entryPassword
        try {
            // With no algorithm name, Crypto.doSign picks the scheme from the key type; with a
            // name such as SHA256withECDSA, the JCA Signature route is used instead.
            return if (signAlgorithm == null) {
                val key = keyStore.query { getPrivateKey(alias, keyPassword) }
                Crypto.doSign(key, data)
            } else {
                signWithAlgorithm(alias, data, signAlgorithm, keyPassword)
            }
        } catch (e: Exception) {
            // The message carries the SHA-256 of the data rather than the data, so a failure can
            // be matched to its input.
            throw CryptoServiceException("Cannot sign using the key with alias $alias. SHA256 of data to be signed: ${data.sha256()}", e)
        }
    }

    /**
     * Has no try block of its own; lookup, init and signing errors are wrapped by the caller sign.
     */
    private fun signWithAlgorithm(alias: String, data: ByteArray, signAlgorithm: String, password: String): ByteArray {
        val keyAndIssuerSerial = keyStore.query { getPrivateKey(alias, password) }
        // Looks the algorithm up in Corda's Bouncy Castle provider instance, not in the JVM's
        // provider list.
        val signature = Signature.getInstance(signAlgorithm, cordaBouncyCastleProvider)
        signature.initSign(keyAndIssuerSerial, newSecureRandom())
        signature.update(data)
        return signature.sign()
    }

    override fun getSigner(alias: String, password: String?): ContentSigner {
        try {
            val privateKey = keyStore.query { getPrivateKey(alias, password ?: keyStore.entryPassword) }
            // The scheme is found from the private key, and its signature and provider names build
            // the ContentSigner, so whatever it signs uses the key's own algorithm.
            val signatureScheme = Crypto.findSignatureScheme(privateKey)
            return JcaContentSignerBuilder(signatureScheme.signatureName).setProvider(signatureScheme.providerName).build(privateKey)
        } catch (e: Exception) {
            throw CryptoServiceException("Cannot get Signer for key with alias $alias", e)
        }
    }

    override fun generateRandomBigInteger(sizeInBytes: Int): BigInteger {
        try {
            return HsmX509Utilities.randomBigInteger(sizeInBytes)
        } catch (e: Exception) {
            throw CryptoServiceException("Cannot generate random long", e)
        }
    }

    /**
     * Accepts any credentials and does nothing; since isAuthenticated returns true and logOut is
     * empty, no call order is needed.
     */
    override fun authenticate(credentials: BCKeyStoreCredentials) {
    }

    override fun isAuthenticated(): Boolean {
        return true
    }

    override fun getAuthenticatedUsers(): List<String> {
        return authenticatedUsers
    }

    override fun logOut() {
    }
}
