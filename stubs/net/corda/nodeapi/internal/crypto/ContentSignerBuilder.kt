// Stand-in for the ledger platform's net.corda.nodeapi.internal.crypto API: BouncyCastle content
// signers for a signature scheme and a JCA provider.
package net.corda.nodeapi.internal.crypto

import net.corda.core.crypto.SignatureScheme
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.operator.ContentSigner
import java.io.OutputStream
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Signature

object ContentSignerBuilder {
    /** A signer identified by [signatureScheme]'s signature OID that signs through [provider]. */
    @JvmStatic
    fun build(signatureScheme: SignatureScheme, privateKey: PrivateKey, provider: Provider, random: SecureRandom? = null): ContentSigner {
        val signature = Signature.getInstance(signatureScheme.signatureName, provider)
        if (random != null) signature.initSign(privateKey, random) else signature.initSign(privateKey)
        val stream = object : OutputStream() {
            override fun write(b: Int) = signature.update(b.toByte())
            override fun write(b: ByteArray, off: Int, len: Int) = signature.update(b, off, len)
        }
        return object : ContentSigner {
            override fun getAlgorithmIdentifier(): AlgorithmIdentifier = signatureScheme.signatureOID
            override fun getOutputStream(): OutputStream = stream
            override fun getSignature(): ByteArray = signature.sign()
        }
    }
}
