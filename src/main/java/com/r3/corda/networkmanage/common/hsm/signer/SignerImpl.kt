/*
 * Authenticates against a crypto service and passes the caller's block an AuthenticatedSigner tied
 * to that session. If no certificate chain was given, the first call builds one from the
 * certificate stored under keyAlias plus the certificate store, then keeps it in the mutable field
 * for later calls. Signing uses SHA256withECDSA, checks the result against the certificate's
 * public key and returns it with the certificate and the chain without its first element.
 */
package com.r3.corda.networkmanage.common.hsm.signer

import com.r3.appeng.accounts.client.UserInfo
import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.common.cryptoservice.CryptoService
import com.r3.corda.networkmanage.common.cryptoservice.authentication.AuthenticationCredentials
import com.r3.corda.networkmanage.common.cryptoservice.keygeneration.KeyConfig
import com.r3.corda.networkmanage.common.hsm.authentication.CryptoServiceAuthenticator
import com.r3.corda.networkmanage.common.signer.Signer
import com.r3.corda.networkmanage.common.utils.buildRemainingCertChain
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsutils.HsmX509Utilities
import java.security.cert.X509Certificate
import net.corda.core.internal.DigitalSignatureWithCert
import net.corda.nodeapi.internal.crypto.X509KeyStore
import net.corda.nodeapi.internal.crypto.getX509

/**
 * This class delegates actual signature creation to the [CryptoService].
 */
class SignerImpl(private val authenticator: CryptoServiceAuthenticator<*, *, *>,
                 private val keyAlias: String,
                 private val keyPassword: String? = null,
                 private var signerCertificateChain: List<X509Certificate>?,
                 private val certificateStore: X509KeyStore?,
                 override val ctx: LoggingContext) : Signer {

    override fun <T> authenticate(headless: Boolean,
                                  renderer: Renderer,
                                  logOff: Boolean,
                                  userInfo: UserInfo?,
                                  block: (Signer.AuthenticatedSigner) -> T): T {
        // The block runs inside connectAndAuthenticate with the session's cryptoService, and its
        // result becomes the return value of authenticate.
        return authenticator.connectAndAuthenticate(headless = headless, renderer = renderer, logOff = logOff, userInfo = userInfo) {
            cryptoService ->
            block(AuthenticatedSigner(
                    cryptoService,
                    keyAlias,
                    keyPassword,
                    signerCertificateChain ?: run {
                        opsLogger.info { "Certificate chain is not yet built, building it now" }
                        // With no certificate store this yields null and falls into the throwing
                        // branch below; otherwise the store goes to buildRemainingCertChain as a
                        // one-element list.
                        val certificateChain = certificateStore?.let {
                            val initialCertificate = cryptoService.getCertificate(keyAlias).getX509()
                            opsLogger.debug { "Got initial certificate, building the rest of the chain" }
                            initialCertificate.buildRemainingCertChain(listOf(it))
                        }
                        // Writing the field caches the chain, so later authenticate calls skip
                        // both the build and the extra certificate lookup.
                        signerCertificateChain = certificateChain
                                ?: run {
                                    val msg = "If the signer certificate chain is not present it means that the certificate chain has to be built from " +
                                            "the certificate store. However none were provided."
                                    ctx.ops.error { msg }
                                    throw IllegalStateException("Neither certificate store nor built certificate chain were provided")
                                }
                        ctx.ops.info { "Certificate chain successfully built" }
                        signerCertificateChain!!
                    },
                    ctx))
        }
    }

    /**
     * The Signer created here is guaranteed to have a signer certificate chain.
     */
    class AuthenticatedSigner(override val cryptoService: CryptoService<out AuthenticationCredentials, out KeyConfig>,
                              override val keyAlias: String,
                              override val keyPassword: String?,
                              override val signerCertChain: List<X509Certificate>,
                              override val ctx: LoggingContext) : ENMLoggable, Signer.AuthenticatedSigner {

        /**
         * Read once when the signer is created, so later changes to the session's users are not
         * reflected here.
         */
        override val authenticatedUsers: List<String> = cryptoService.getAuthenticatedUsers()

        override fun signBytes(data: ByteArray): DigitalSignatureWithCert {
            // The algorithm is fixed, so the key under keyAlias has to be an EC key.
            val signature = cryptoService.sign(keyAlias, data, "SHA256withECDSA", keyPassword)
            val signerCertificate = cryptoService.getCertificate(keyAlias).getX509()
            val publicKey = signerCertificate.publicKey
            // Checks the new signature against the public key of the certificate currently stored
            // under keyAlias, not against signerCertChain.
            HsmX509Utilities.verify(
                    data,
                    signature,
                    publicKey
            )
            // takeLast(size - 1) drops the chain's first element, so a chain of 3 certificates
            // attaches its last 2. An empty chain gives a count of -1, which makes takeLast throw
            // IllegalArgumentException.
            return DigitalSignatureWithCert(signerCertificate, signerCertChain.takeLast(signerCertChain.size - 1), signature)
        }
    }
}
