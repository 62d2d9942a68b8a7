// Stand-in for the ledger platform's net.corda.nodeapi.internal.crypto API: a JKS key store of
// X.509 certificates and keys, optionally tied to a file.
package net.corda.nodeapi.internal.crypto

import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.cert.X509Certificate

data class CertificateAndKeyPair(val certificate: X509Certificate, val keyPair: KeyPair)

/** Wraps [internal]; [save] writes it back to the file it came from. */
class X509KeyStore private constructor(val internal: KeyStore, private val storePassword: String, private val keyStoreFile: Path?) {
    /** An empty store held in memory only. */
    constructor(storePassword: String) : this(KeyStore.getInstance(KEYSTORE_TYPE).apply { load(null, null) }, storePassword, null)

    companion object {
        private const val KEYSTORE_TYPE = "JKS"

        /**
         * Loads the store at [keyStoreFile] (JKS, or PKCS12 read through JKS). A missing file or a
         * wrong password throws IOException; with [createNew] a missing file gives an empty store
         * that [save] creates.
         */
        @JvmStatic
        fun fromFile(keyStoreFile: Path, storePassword: String, createNew: Boolean = false): X509KeyStore {
            val keyStore = KeyStore.getInstance(KEYSTORE_TYPE)
            if (createNew && !Files.exists(keyStoreFile)) {
                keyStore.load(null, null)
            } else {
                Files.newInputStream(keyStoreFile).use { keyStore.load(it, storePassword.toCharArray()) }
            }
            return X509KeyStore(keyStore, storePassword, keyStoreFile)
        }
    }

    operator fun contains(alias: String): Boolean = internal.containsAlias(alias)

    fun aliases(): Iterator<String> = internal.aliases().iterator()

    fun getCertificate(alias: String): X509Certificate =
            internal.getCertificate(alias)?.x509 ?: throw IllegalArgumentException("No certificate under alias $alias")

    /** The chain of the key entry [alias], its own certificate first. */
    fun getCertificateChain(alias: String): List<X509Certificate> =
            internal.getCertificateChain(alias)?.map { it.x509 } ?: throw IllegalArgumentException("No certificate chain under alias $alias")

    fun getPublicKey(alias: String): PublicKey = getCertificate(alias).publicKey

    fun getPrivateKey(alias: String, keyPassword: String): PrivateKey =
            internal.getKey(alias, keyPassword.toCharArray()) as? PrivateKey ?: throw IllegalArgumentException("No private key under alias $alias")

    fun getCertificateAndKeyPair(alias: String, keyPassword: String): CertificateAndKeyPair {
        val certificate = getCertificate(alias)
        return CertificateAndKeyPair(certificate, KeyPair(certificate.publicKey, getPrivateKey(alias, keyPassword)))
    }

    fun setPrivateKey(alias: String, key: PrivateKey, certificates: List<X509Certificate>, keyPassword: String) {
        internal.setKeyEntry(alias, key, keyPassword.toCharArray(), certificates.toTypedArray())
    }

    fun setCertificate(alias: String, certificate: X509Certificate) {
        internal.setCertificateEntry(alias, certificate)
    }

    /** Runs [action] on this store, then saves it. */
    fun update(action: X509KeyStore.() -> Unit) {
        this.action()
        save()
    }

    /** Writes the store to its file, creating parent directories; a store without a file cannot be saved. */
    fun save() {
        val file = checkNotNull(keyStoreFile) { "This key store has no file to save to" }
        file.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        Files.newOutputStream(file).use { internal.store(it, storePassword.toCharArray()) }
    }
}
