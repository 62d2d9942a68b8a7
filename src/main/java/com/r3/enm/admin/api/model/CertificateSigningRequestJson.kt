/*
 * Converts a certificate signing request into a string-only admin API record: its id, the legal
 * name as an X.500 string, the public key hash as text, and the PKCS#10 request encoded as PEM
 * text.
 */
package com.r3.enm.admin.api.model

import com.r3.enm.model.CertificateSigningRequest
import java.io.StringWriter
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.util.io.pem.PemObject

data class CertificateSigningRequestJson(
        val requestId: String,
        val legalName: String,
        val publicKeyHash: String,
        val pemCertificateRequest: String) {
    companion object {
        fun fromCertificateSigningRequest(csr: CertificateSigningRequest): CertificateSigningRequestJson {
            val writer = StringWriter()
            // Leaving the use block closes the PEM writer, which flushes the PEM text into the
            // StringWriter before it is read below.
            JcaPEMWriter(writer).use {
                it.writeObject(PemObject("CERTIFICATE REQUEST", csr.pkcS10CertificationRequest.encoded))
            }
            return CertificateSigningRequestJson(
                    requestId = csr.requestId,
                    legalName = csr.legalName.x500Principal.name,
                    publicKeyHash = csr.publicKeyHash.toString(),
                    pemCertificateRequest = writer.toString())
        }
    }
}
