package com.r3.corda.networkmanage.common.signer

import com.r3.appeng.accounts.client.UserInfo
import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.common.cryptoservice.bouncycastle.BCCryptoService
import com.r3.corda.networkmanage.common.utils.buildCertChainForLocal
import com.r3.enm.logging.LoggingContext
import java.nio.file.Path
import java.security.cert.X509Certificate
import net.corda.core.internal.DigitalSignatureWithCert
import net.corda.nodeapi.internal.config.CertificateStore
import net.corda.nodeapi.internal.crypto.X509KeyStore

/**
 * Implementation of the [Signer] which signs object using the provided key pair.
 *
 * @param cryptoService A crypto service used to perform signing operation
 * @param keyAlias A key alias of the signing key pair
 * @param signerCertChain A certificate chain of the signer
 *
 */
class LocalSigner(private val cryptoService: BCCryptoService, private val keyAlias: String, private val signerCertChain: List<X509Certificate>, override val ctx: LoggingContext) : Signer {

    /**
     * Stays null when built through the primary constructor, so signing then passes no key
     * password.
     */
    private var keyPassword: String? = null

    /**
     * @param keyStore Signing key store
     * @param keyAlias a key alias of the signing key pair
     * @param keyStorePassword a password of the keystore
     * @param keyPassword a password of the signing key pair
     */
    constructor(keyStore: X509KeyStore, keyAlias: String, keyStorePassword: String, keyPassword: String, ctx: LoggingContext) : this(BCCryptoService(CertificateStore.of(keyStore, keyStorePassword, keyPassword)), keyAlias, buildCertChainForLocal(keyAlias, keyStore, ctx), ctx) {
        // The primary constructor takes no key password, so it is kept here to be handed to each
        // authenticated signer.
        this.keyPassword = keyPassword
    }

    /**
     * @param keyStorePath a path of the key store
     * @param keyAlias a key alias of the signing key pair
     * @param keyStorePassword a password of the keystore
     * @param keyPassword a password of the signing key pair
     */
    constructor(keyStorePath: Path, keyStorePassword: String, keyAlias: String, keyPassword: String, ctx: LoggingContext) : this(X509KeyStore.fromFile(keyStorePath, keyStorePassword), keyAlias, keyStorePassword, keyPassword, ctx) {
        // Stores the same value the delegated constructor already stored.
        this.keyPassword = keyPassword
    }

    /**
     * We don't need authentication for the local signer
     *
     * @return An [AuthenticatedLocalSigner] to perform the signing
     */
    override fun <T> authenticate(headless: Boolean, renderer: Renderer, logOff: Boolean, userInfo: UserInfo?, block: (Signer.AuthenticatedSigner) -> T): T {
        // No credentials are checked and the headless, renderer, logOff and userInfo arguments are
        // ignored. Each call runs the block with a new authenticated signer.
        return block(AuthenticatedLocalSigner(cryptoService, signerCertChain, keyAlias, keyPassword))
    }

    /**
     * [AuthenticatedLocalSigner] can sign data with a private key from the specified keystore.
     *
     * @param cryptoService a crypto service used to perform signing operation
     * @param signerCertChain a certificate chain of the signer
     * @param keyAlias a key alias of the signing key pair
     * @param keyPassword a password of the signing key pair
     */
    class AuthenticatedLocalSigner(override val cryptoService: BCCryptoService,
                                   override val signerCertChain: List<X509Certificate>,
                                   override val keyAlias: String,
                                   override val keyPassword: String?) : Signer.AuthenticatedSigner {

        /**
         * A fixed label, since no user logs in.
         */
        override val authenticatedUsers: List<String> = listOf("LocalSigner")

        init {
            // signBytes reads the first certificate, so an empty chain is rejected here at
            // construction rather than failing at signing time.
            require(signerCertChain.isNotEmpty()) { "Signer's certificate chain cannot be empty." }
        }

        override fun signBytes(data: ByteArray): DigitalSignatureWithCert {
            val signature = cryptoService.sign(keyAlias, data, null, keyPassword)
            // The chain is read leaf first, so element 0 must be the certificate of the signing
            // key.
            val signerCertificate = signerCertChain.first()
            // Everything after the leaf. For example, [leaf, intermediate, root] has size 3, so
            // takeLast(2) gives [intermediate, root]. A single-certificate chain gives an empty
            // list.
            val additionalCertificates = signerCertChain.takeLast(signerCertChain.size - 1)
            return DigitalSignatureWithCert(signerCertificate, additionalCertificates, signature)
        }
    }
}
