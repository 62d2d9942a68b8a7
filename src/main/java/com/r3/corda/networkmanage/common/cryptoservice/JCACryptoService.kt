package com.r3.corda.networkmanage.common.cryptoservice

import com.r3.corda.networkmanage.common.cryptoservice.authentication.AuthenticationCredentials
import com.r3.corda.networkmanage.common.cryptoservice.keygeneration.KeyConfig
import com.r3.corda.networkmanage.common.signer.AuthenticationException
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsutils.HsmX509Utilities
import net.corda.core.crypto.Crypto
import net.corda.core.crypto.SignatureScheme
import net.corda.nodeapi.internal.crypto.ContentSignerBuilder
import net.corda.nodeapi.internal.crypto.X509Utilities
import net.corda.nodeapi.internal.crypto.toJca
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.ContentSigner
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import javax.security.auth.x500.X500Principal

/**
 * JCA [KeyStore] Implementation of Crypto Service.
 */
abstract class JCACryptoService<T : AuthenticationCredentials, U : KeyConfig>(
        internal val keyStore: KeyStore,
        internal val provider: Provider,
        internal val ctx: LoggingContext = LoggingContext("CryptoService")) : CryptoService<T, U> {

    /**
     * Generates a fresh key pair using given name, with a corresponding self-signed cert.
     * Moreover it stores Keyentry in [javax.security.KeyStore].
     *
     * @param alias nick-name for the public key, like My First and ONly NodE KeY.
     */
    internal fun generateAndStoreKeyPair(alias: String, curve: String): PublicKey {
        try {
            return ensureAuthenticated {
                val keyPairGenerator = KeyPairGenerator.getInstance("EC", provider).apply { initialize(ECGenParameterSpec(curve)) }
                val keyPair = keyPairGenerator.generateKeyPair()
                // The curve is looked up only after the key pair exists. A curve the provider
                // accepts but the map lacks still fails, and nothing is stored.
                val signatureScheme = CryptoService.signatureSchemeForCurve[curve]
                if (signatureScheme != null) {
                    val selfSignCert = createBasicSelfSignedCert(X500Principal("O=$alias"), signatureScheme, keyPair)
                    // The key has a null password and its chain is the single self-signed
                    // certificate. setKeyEntry replaces any entry already stored under this alias.
                    keyStore.setKeyEntry(alias, keyPair.private, null, selfSignCert)
                } else throw CryptoServiceException("Unknown curve $curve for key generation.")
                Crypto.toSupportedPublicKey(keyPair.public)
            }
        } catch (serviceException: CryptoServiceException) {
            // CryptoServiceExceptions raised inside the block, such as an unknown curve, are
            // rethrown as they are so they are not wrapped a second time by the generic handler
            // below.
            throw serviceException
        } catch (exception: Exception) {
            throw CryptoServiceException("Cannot generate and store key entry for alias $alias", exception)
        }
    }

    internal open fun updateCertificate(alias: String, certificate: X509Certificate) {
        try {
            ensureAuthenticated {
                if (!keyStore.containsAlias(alias)) {
                    throw CryptoServiceException("Key with alias $alias not found in HSM.")
                }
                // The private key is stored again under the same alias with a null password, and
                // its chain becomes just this one certificate. The existing key is kept.
                keyStore.setKeyEntry(alias, keyStore.getKey(alias, null), null, arrayOf(certificate))
            }
        } catch (serviceException: CryptoServiceException) {
            throw serviceException
        } catch (exception: Exception) {
            throw CryptoServiceException("Cannot update certificate for key with alias $alias", exception)
        }
    }

    /**
     * Create a basic [X509Certificate] signed with [KeyPair] passed in.
     */
    internal open fun createBasicSelfSignedCert(x500Principal: X500Principal, scheme: SignatureScheme, keyPair: KeyPair): Array<java.security.cert.Certificate> {
        // The validity window comes from the default window in X509Utilities.
        val window = X509Utilities.getCertificateValidityWindow(X509Utilities.DEFAULT_VALIDITY_WINDOW.first, X509Utilities.DEFAULT_VALIDITY_WINDOW.second)

        // Issuer and subject are the same principal, so the certificate is self-signed with the
        // new key's own private half.
        val builder = JcaX509v3CertificateBuilder(x500Principal, generateRandomBigInteger(), window.first, window.second, x500Principal, keyPair.public)
        val signer = ContentSignerBuilder.build(scheme, keyPair.private, provider)
        val certificate = builder.build(signer)
        return arrayOf(certificate.toJca())
    }

    /**
     * Returns true if the alias is already used by a key entry in the keystore.
     */
    override fun containsKey(alias: String): Boolean {
        return ensureAuthenticated {
            keyStore.containsAlias(alias)
        }
    }

    /**
     * Returns PublicKey with given alias in the keystore.
     * @param alias Name of the public key.
     */
    override fun getPublicKey(alias: String): PublicKey {
        return ensureAuthenticated {
            // The public key is read from the stored certificate, so a key entry without a
            // certificate throws here.
            keyStore.getCertificate(alias)?.publicKey?.let { Crypto.toSupportedPublicKey(it) }
                    ?: throw CryptoServiceException("Cannot get public key for alias $alias")
        }
    }

    /**
     * Returns [Certificate] with given alias in the keystore.
     * @param alias Name of the certificate.
     */
    override fun getCertificate(alias: String): Certificate {
        return ensureAuthenticated {
            keyStore.getCertificate(alias) ?: throw CryptoServiceException("Cannot get certificate for alias $alias")
        }
    }

    /**
     * Sign a signature corresponding to the signing algorithm once it verifies that the private key corresponding to [alias] exists in the keystore.
     * @param alias Name of the key pair.
     * @param data Binary array of data to sign.
     * Exception in case of invalid key and signing algorithm, corrupted data... etc.
     */
    override fun sign(alias: String, data: ByteArray, signAlgorithm: String?, password: String?): ByteArray {
        return ensureAuthenticated {
            val privateKey = keyStore.getKey(alias, null) as PrivateKey?
            if (privateKey != null) {
                // When no algorithm is given, the key type picks one: SHA256withRSA for RSA keys
                // and SHA256withECDSA for any other key.
                val signatureInstance = Signature.getInstance(
                        signAlgorithm
                                ?: if (privateKey.algorithm == "RSA") {
                                    "SHA256withRSA"
                                } else {
                                    "SHA256withECDSA"
                                }
                        , provider)
                signatureInstance.initSign(privateKey)
                signatureInstance.update(data)
                signatureInstance.sign() ?: throw CryptoServiceException("No key found for alias $alias")
            } else {
                throw CryptoServiceException("No key found for alias $alias")
            }
        }
    }

    /**
     * Gets a [ContentSigner] by passing the alias and its password (if required).
     * @param alias The code identifier certificate.
     * @param password The password of the code identifier certificate (optional).
     */
    override fun getSigner(alias: String, password: String?): ContentSigner {
        return object : ContentSigner {

            /**
             * This is resolved when the signer is built, so getSigner fails at once if the alias
             * has no certificate or the service is not authenticated.
             */
            private val publicKey = getPublicKey(alias)
            private val sigAlgID = Crypto.findSignatureScheme(publicKey).signatureOID
            /**
             * Every byte written through getOutputStream builds up here and is never cleared. Each
             * getSignature call signs everything written so far.
             */
            private val baos = ByteArrayOutputStream()

            override fun getAlgorithmIdentifier(): AlgorithmIdentifier {
                return sigAlgID
            }

            override fun getOutputStream(): OutputStream = baos

            override fun getSignature(): ByteArray {
                // Passes no algorithm, so sign picks the default for the key type.
                return sign(alias, baos.toByteArray())
            }
        }
    }

    /**
     * Returns a random [BigInteger] of the given [sizeInBytes].
     */
    override fun generateRandomBigInteger(sizeInBytes: Int): BigInteger {
        return HsmX509Utilities.randomBigInteger(sizeInBytes)
    }

    /**
     * Delegates call to the [block] passed in only if the underlying crypto service is currently authenticated. Throws an exception otherwise.
     * @param block Function to be executed.
     */
    open fun <T> ensureAuthenticated(block: () -> T): T {
        // Authentication is checked once, before the block runs. It is not checked again while the
        // block is running.
        return if (isAuthenticated()) block()
        else throw AuthenticationException("Crypto service not currently authenticated")
    }

    /**
     * Deletes the entry with the given [alias] from the key store.
     */
    open fun delete(alias: String) {
        return ensureAuthenticated {
            keyStore.deleteEntry(alias)
        }
    }

}
