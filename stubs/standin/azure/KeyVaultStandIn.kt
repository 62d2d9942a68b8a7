// Stand-in for the Azure Key Vault service, with the Azure AD sign-in in front of it, as the
// project's AzureKeyVaultCryptoService uses them: a service principal signs in with a certificate,
// then creates keys, signs with them and keeps a certificate chain beside each. No Azure SDK or
// network is involved; keys are made by BouncyCastle and kept in memory, one store per vault URL.
// Service principals: the system property standin.keyvault.principals names a properties file with
// one `<client id>=<certificate file>` line per principal (PEM or DER). A sign-in succeeds when the
// certificate given is that one and the proof is its key's SHA256withRSA (RSA keys) or
// SHA256withECDSA signature over a challenge from challenge(); otherwise, and for any call with an
// unknown access token, the call throws KeyVaultException. Each vault starts with the provisioned
// keys of standin.hsm.SoftwareHsm, as HSM keys with their certificate chains.
package standin.azure

import org.bouncycastle.jce.provider.BouncyCastleProvider
import standin.hsm.SoftwareHsm
import java.nio.file.Files
import java.nio.file.Paths
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class KeyVaultException(message: String) : Exception(message)

class KeyVaultStandIn(vaultUrl: String) {
    companion object {
        const val PRINCIPALS_PROPERTY = "standin.keyvault.principals"

        private val bouncyCastle = BouncyCastleProvider()
        private val vaults = ConcurrentHashMap<String, Vault>()

        /** The signature a sign-in proof is made and checked with, by the principal's key algorithm. */
        fun proofAlgorithm(keyAlgorithm: String): String = if (keyAlgorithm == "RSA") "SHA256withRSA" else "SHA256withECDSA"
    }

    /** A key, HSM-protected or software, with the certificate chain stored beside it. */
    private class VaultKey(val keyPair: KeyPair, val hsm: Boolean, var chain: List<X509Certificate> = emptyList())

    private class Vault {
        val keys = ConcurrentHashMap<String, VaultKey>()
        val challenges: MutableSet<String> = ConcurrentHashMap.newKeySet()
        /** Access token to client id. */
        val tokens = ConcurrentHashMap<String, String>()
    }

    private val vault = vaults.computeIfAbsent(vaultUrl) {
        Vault().apply {
            SoftwareHsm.provisionedKeys().forEach { (alias, entry) ->
                keys[alias] = VaultKey(KeyPair(entry.certificate.publicKey, entry.privateKey), true, entry.certificateChain.map { it as X509Certificate })
            }
        }
    }

    /** A one-time challenge for [signIn]. */
    fun challenge(): ByteArray = ByteArray(32).also {
        SecureRandom().nextBytes(it)
        vault.challenges += Base64.getEncoder().encodeToString(it)
    }

    /** Signs [clientId] in; returns an access token for the other calls. */
    fun signIn(clientId: String, certificate: X509Certificate, challenge: ByteArray, proof: ByteArray): String {
        if (!vault.challenges.remove(Base64.getEncoder().encodeToString(challenge))) throw KeyVaultException("Unknown or used challenge")
        val registered = Properties().apply {
            System.getProperty(PRINCIPALS_PROPERTY)?.let { file -> Files.newBufferedReader(Paths.get(file)).use { load(it) } }
        }.getProperty(clientId)?.let { file ->
            Files.newInputStream(Paths.get(file)).use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
        }
        val proven = registered == certificate && Signature.getInstance(proofAlgorithm(certificate.publicKey.algorithm)).run {
            initVerify(certificate.publicKey)
            update(challenge)
            verify(proof)
        }
        if (!proven) throw KeyVaultException("Unauthorized: sign-in refused for client $clientId")
        return UUID.randomUUID().toString().also { vault.tokens[it] = clientId }
    }

    fun signOut(token: String) {
        vault.tokens.remove(token)
    }

    private fun check(token: String) {
        if (!vault.tokens.containsKey(token)) throw KeyVaultException("Unauthorized: unknown access token")
    }

    private fun key(token: String, name: String): VaultKey {
        check(token)
        return vault.keys[name] ?: throw KeyVaultException("Key $name not found")
    }

    /** Creates EC key [name] on [curve], replacing any key of that name; returns its public key. */
    fun createKey(token: String, name: String, curve: String, hsm: Boolean): PublicKey {
        check(token)
        val keyPair = try {
            KeyPairGenerator.getInstance("EC", bouncyCastle).apply { initialize(ECGenParameterSpec(curve)) }.generateKeyPair()
        } catch (e: Exception) {
            throw KeyVaultException("Unsupported curve $curve")
        }
        vault.keys[name] = VaultKey(keyPair, hsm)
        return keyPair.public
    }

    /** The public key of [name], null when there is no such key. */
    fun getPublicKey(token: String, name: String): PublicKey? {
        check(token)
        return vault.keys[name]?.keyPair?.public
    }

    /** Signs [data] with key [name] using the JCA signature [algorithm]. */
    fun sign(token: String, name: String, algorithm: String, data: ByteArray): ByteArray =
            Signature.getInstance(algorithm, bouncyCastle).run {
                initSign(key(token, name).keyPair.private)
                update(data)
                sign()
            }

    /** Stores [chain], its first certificate for key [name], beside that key. */
    fun setCertificateChain(token: String, name: String, chain: List<X509Certificate>) {
        key(token, name).chain = chain.toList()
    }

    /** The first certificate of the chain stored beside key [name], null when none is. */
    fun getCertificate(token: String, name: String): X509Certificate? {
        check(token)
        return vault.keys[name]?.chain?.firstOrNull()
    }
}
