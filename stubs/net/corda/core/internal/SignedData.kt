// Stand-in for the ledger platform's net.corda.core.internal API: data signed by a certified key.
package net.corda.core.internal

import net.corda.core.crypto.Crypto
import net.corda.core.crypto.DigitalSignature
import net.corda.core.serialization.SerializedBytes
import net.corda.core.serialization.deserialize
import java.security.SignatureException
import java.security.cert.X509Certificate

/** A signature made by the key of [by], whose issuers are [parentCertsChain] (nearest first). */
class DigitalSignatureWithCert(
        val by: X509Certificate,
        val parentCertsChain: List<X509Certificate>,
        bytes: ByteArray
) : DigitalSignature(bytes) {
    fun fullCertChain(): List<X509Certificate> = listOf(by) + parentCertsChain

    /** Throws SignatureException unless this is a valid signature over [content] by [by]'s key. */
    fun verify(content: ByteArray) {
        if (!Crypto.doVerify(by.publicKey, bytes, content)) {
            throw SignatureException("Signature by ${by.subjectX500Principal} does not match the data")
        }
    }
}

/** Serialized data with the signature over exactly those bytes. */
class SignedDataWithCert<T : Any>(val raw: SerializedBytes<T>, val sig: DigitalSignatureWithCert) {
    /** Checks the signature (SignatureException on a mismatch) and returns the deserialized value. */
    fun verified(): T {
        sig.verify(raw.bytes)
        return raw.deserialize()
    }
}
