package com.r3.corda.networkmanage.common.signer

import com.r3.appeng.accounts.client.UserInfo
import com.r3.corda.networkmanage.common.LoggingRenderer
import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.common.cryptoservice.CryptoService
import com.r3.corda.networkmanage.common.cryptoservice.authentication.AuthenticationCredentials
import com.r3.corda.networkmanage.common.cryptoservice.keygeneration.KeyConfig
import com.r3.enm.logging.ENMLoggable
import java.security.cert.X509Certificate
import net.corda.core.internal.DigitalSignatureWithCert
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.serialization.serialize

/**
 * An entity that signs a content.
 */
interface Signer : ENMLoggable {

    /**
     * Authenticate the signer and run [block] with the authenticated signer.
     *
     * @param block lambda with scope of the authenticated signer
     *
     * @return The result of [block]
     */
    fun <T> authenticate(headless: Boolean = false, renderer: Renderer = LoggingRenderer(ctx), logOff: Boolean = true, userInfo: UserInfo? = null, block: (AuthenticatedSigner) -> T): T

    /**
     * An authenticated signer can sign an object based on some given authentication mechanism, e.g. username/password, client certificate.
     */
    interface AuthenticatedSigner {

        /**
         * Produce a signature for the specified data.
         *
         * @return Combine signature and a signer's certificate
         */
        fun signBytes(data: ByteArray): DigitalSignatureWithCert

        /**
         * Produce a signature for the specified object.
         *
         * @return Combine signature and a signer's certificate
         */
        fun <T : Any> signObject(obj: T): SignedDataWithCert<T> {
            // The signature covers these serialised bytes, and the same bytes are stored alongside
            // it, so a verifier checks exactly what was signed.
            val serialised = obj.serialize()
            return SignedDataWithCert(serialised, signBytes(serialised.bytes))
        }

        val cryptoService: CryptoService<out AuthenticationCredentials, out KeyConfig>

        /**
         * Names reported as having authenticated this signer.
         */
        val authenticatedUsers: List<String>

        val signerCertChain: List<X509Certificate>

        val keyAlias: String

        /**
         * Null means signing is requested without a key password.
         */
        val keyPassword: String?
    }
}
