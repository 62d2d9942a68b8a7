package com.r3.corda.networkmanage.common.cryptoservice.azurekeyvault

import com.r3.corda.networkmanage.common.cryptoservice.CryptoService
import com.r3.corda.networkmanage.common.cryptoservice.CryptoServiceException
import com.r3.corda.networkmanage.common.cryptoservice.authentication.AzureKeyVaultCredentials
import com.r3.corda.networkmanage.common.cryptoservice.authentication.AzureKeyVaultServicePrincipalCredentials
import com.r3.corda.networkmanage.common.cryptoservice.keygeneration.AzureKeyVaultKeyConfig
import com.r3.corda.networkmanage.common.signer.AuthenticationException
import com.r3.enm.nsconfig.user.signingservice.AzureKeyStoreProtection
import com.r3.enm.nsutils.HsmX509Utilities
import net.corda.core.crypto.Crypto
import net.corda.nodeapi.internal.crypto.X509KeyStore
import net.corda.nodeapi.internal.crypto.X509Utilities
import net.corda.nodeapi.internal.crypto.toJca
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.ContentSigner
import standin.azure.KeyVaultException
import standin.azure.KeyVaultStandIn
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.PublicKey
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal

/**
 * Keys held in the Azure Key Vault at [keyVaultUrl], reached as a service principal that signs in
 * with the certificate and private key from its key store. [protection] decides whether new keys
 * are HSM-protected or software keys in the vault.
 */
class AzureKeyVaultCryptoService(keyVaultUrl: String,
                                 private val protection: AzureKeyStoreProtection) : CryptoService<AzureKeyVaultCredentials, AzureKeyVaultKeyConfig> {

    private val keyVault = KeyVaultStandIn(keyVaultUrl)

    /**
     * The signed-in principal's access token; null while nobody is signed in.
     */
    private var accessToken: String? = null

    /**
     * Client ids in sign-in order; each sign-in replaces the token of the one before.
     */
    private val _authenticatedUsers = mutableListOf<String>()

    override fun generateAndStoreKeyPair(keyConfig: AzureKeyVaultKeyConfig): PublicKey {
        val alias = keyConfig.alias
        if (keyConfig.curve !in CryptoService.signatureSchemeForCurve) {
            throw CryptoServiceException("Unknown curve ${keyConfig.curve} for key generation.")
        }
        return withAccessToken { token ->
            val publicKey = keyVault.createKey(token, alias, keyConfig.curve, protection == AzureKeyStoreProtection.HARDWARE)
            // The vault keeps a certificate beside each key; a self-signed one, signed in the vault,
            // stands in until updateCertificate stores the real chain.
            val window = X509Utilities.getCertificateValidityWindow(X509Utilities.DEFAULT_VALIDITY_WINDOW.first, X509Utilities.DEFAULT_VALIDITY_WINDOW.second)
            val principal = X500Principal("O=$alias")
            val certificate = JcaX509v3CertificateBuilder(principal, generateRandomBigInteger(), window.first, window.second, principal, publicKey)
                    .build(getSigner(alias))
                    .toJca()
            keyVault.setCertificateChain(token, alias, listOf(certificate))
            Crypto.toSupportedPublicKey(publicKey)
        }
    }

    override fun updateCertificate(keyConfig: AzureKeyVaultKeyConfig, certificateChain: List<X509Certificate>) {
        withAccessToken { keyVault.setCertificateChain(it, keyConfig.alias, certificateChain) }
    }

    override fun containsKey(alias: String): Boolean = withAccessToken { keyVault.getPublicKey(it, alias) != null }

    override fun getPublicKey(alias: String): PublicKey = withAccessToken {
        keyVault.getPublicKey(it, alias)?.let { key -> Crypto.toSupportedPublicKey(key) }
                ?: throw CryptoServiceException("Cannot get public key for alias $alias")
    }

    override fun getCertificate(alias: String): Certificate = withAccessToken {
        keyVault.getCertificate(it, alias) ?: throw CryptoServiceException("Cannot get certificate for alias $alias")
    }

    /**
     * Vault keys are EC keys, so SHA256withECDSA is used when no algorithm is given. The password
     * is not used.
     */
    override fun sign(alias: String, data: ByteArray, signAlgorithm: String?, password: String?): ByteArray =
            withAccessToken { keyVault.sign(it, alias, signAlgorithm ?: "SHA256withECDSA", data) }

    override fun getSigner(alias: String, password: String?): ContentSigner {
        return object : ContentSigner {
            // Resolved when the signer is built, so getSigner fails at once for an unknown alias.
            private val sigAlgID = Crypto.findSignatureScheme(getPublicKey(alias)).signatureOID
            // Every byte written builds up here; each getSignature call signs all of it.
            private val baos = ByteArrayOutputStream()

            override fun getAlgorithmIdentifier(): AlgorithmIdentifier = sigAlgID

            override fun getOutputStream(): OutputStream = baos

            override fun getSignature(): ByteArray = sign(alias, baos.toByteArray())
        }
    }

    override fun generateRandomBigInteger(sizeInBytes: Int): BigInteger = HsmX509Utilities.randomBigInteger(sizeInBytes)

    override fun authenticate(credentials: AzureKeyVaultCredentials) {
        if (credentials !is AzureKeyVaultServicePrincipalCredentials) {
            throw AuthenticationException("Unknown Azure Key Vault authentication type ${credentials::class.java.name}")
        }
        // The key store password also unlocks the principal's key.
        val (certificate, privateKey) = try {
            val keyStore = X509KeyStore.fromFile(credentials.keyStorePath, credentials.keyStorePassword)
            Pair(keyStore.getCertificate(credentials.alias), keyStore.getPrivateKey(credentials.alias, credentials.keyStorePassword))
        } catch (e: Exception) {
            throw AuthenticationException("Cannot read the key of ${credentials.alias} from ${credentials.keyStorePath}: ${e.message}")
        }
        // The principal proves it holds the certificate's key by signing the vault's challenge.
        val challenge = keyVault.challenge()
        val proof = Signature.getInstance(KeyVaultStandIn.proofAlgorithm(privateKey.algorithm)).run {
            initSign(privateKey)
            update(challenge)
            sign()
        }
        accessToken = try {
            keyVault.signIn(credentials.clientId, certificate, challenge, proof)
        } catch (e: KeyVaultException) {
            throw AuthenticationException("Sign-in of client ${credentials.clientId} to the key vault failed: ${e.message}")
        }
        _authenticatedUsers += credentials.clientId
    }

    override fun isAuthenticated(): Boolean = accessToken != null

    override fun getAuthenticatedUsers(): List<String> = _authenticatedUsers.toList()

    override fun logOut() {
        accessToken?.let { keyVault.signOut(it) }
        accessToken = null
        _authenticatedUsers.clear()
    }

    /**
     * Runs [block] with the access token, or throws AuthenticationException when nobody is signed
     * in. Vault errors are rethrown as CryptoServiceException.
     */
    private fun <T> withAccessToken(block: (String) -> T): T {
        val token = accessToken ?: throw AuthenticationException("Crypto service not currently authenticated")
        return try {
            block(token)
        } catch (e: KeyVaultException) {
            throw CryptoServiceException(e.message, e)
        }
    }
}
