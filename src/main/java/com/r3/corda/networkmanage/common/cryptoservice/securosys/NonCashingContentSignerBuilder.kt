/*
 * Builds a Bouncy Castle ContentSigner on top of a JCA Signature from a chosen provider. Bytes
 * written to the signer's output stream go straight into Signature.update, with no buffering.
 * getSignature calls sign() directly, and JCA resets the Signature after signing, so callers must
 * write all content first and then read the signature once.
 */
package com.r3.corda.networkmanage.common.cryptoservice.securosys

import java.io.OutputStream
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Signature

import net.corda.core.crypto.Crypto
import net.corda.core.crypto.SignatureScheme

import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.operator.ContentSigner

/**
 * Object used to build non-cashing content signer.
 */
object NonCashingContentSignerBuilder {

    fun build(signatureScheme: SignatureScheme, privateKey: PrivateKey, provider: Provider, random: SecureRandom? = null): ContentSigner {
        val sigAlgId = signatureScheme.signatureOID
        val sig = Signature.getInstance(signatureScheme.signatureName, provider)
        // SPHINCS256_SHA256 is always initialised without the supplied random. Every other scheme
        // uses the random only when one is given.
        if (random != null && signatureScheme != Crypto.SPHINCS256_SHA256) {
            sig.initSign(privateKey, random)
        } else {
            sig.initSign(privateKey)
        }
        return object : ContentSigner {

            /**
             * There is one stream per signer, and it wraps the same Signature object that
             * getSignature signs with.
             */
            private val stream = SignatureOutputStream(sig)

            override fun getAlgorithmIdentifier(): AlgorithmIdentifier {
                return sigAlgId
            }

            override fun getOutputStream(): OutputStream {
                return stream
            }

            override fun getSignature(): ByteArray {
                return stream.signature
            }
        }
    }

    private class SignatureOutputStream(private val sig: Signature) : OutputStream() {

        /**
         * The result is not cached: each read signs the bytes received since the last init or
         * sign. A second read therefore signs empty input.
         */
        val signature: ByteArray
            get() = sig.sign()

        override fun write(bytes: ByteArray, off: Int, len: Int) {
            sig.update(bytes, off, len)
        }

        override fun write(bytes: ByteArray) {
            sig.update(bytes)
        }

        override fun write(b: Int) {
            sig.update(b.toByte())
        }
    }
}
