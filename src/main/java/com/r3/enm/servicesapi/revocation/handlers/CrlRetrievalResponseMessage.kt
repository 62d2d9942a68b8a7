/*
 * Sends an optional X.509 CRL as a length-prefixed block and reads it back the same way. toStream
 * writes a 4-byte length and then the bytes, and fromStream reads that length and parses only when
 * it is positive.
 */
package com.r3.enm.servicesapi.revocation.handlers

import com.r3.enm.core.sockets.NSSocketMessageNoResponse
import com.r3.enm.servicesapi.revocation.RevocationProtocol
import io.netty.buffer.ByteBuf
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509CRL

/**
 * The CRL asked for, or null when the service holds none: its DER bytes after their length, with
 * length 0 for null.
 */
class CrlRetrievalResponseMessage(val crl: X509CRL?) : NSSocketMessageNoResponse<RevocationProtocol>(
        protocol = RevocationProtocol.CRL_RETRIEVE_RESPONSE
) {
    override fun toStream(b: ByteBuf) {
        val bytes = crl?.encoded ?: ByteArray(0)
        b.writeInt(bytes.size)
        b.writeBytes(bytes)
    }

    companion object {
        fun fromStream(b: ByteBuf): CrlRetrievalResponseMessage {
            // A negative length also gives null, and no further bytes are read.
            val size = b.readInt()
            val crl = if (size > 0) {
                val bytes = ByteArray(size).also { b.readBytes(it) }
                // Parses the DER bytes with the JDK X.509 factory. Malformed bytes make
                // generateCRL throw a CRLException.
                CertificateFactory.getInstance("X.509").generateCRL(ByteArrayInputStream(bytes)) as X509CRL
            } else {
                null
            }
            return CrlRetrievalResponseMessage(crl)
        }
    }
}
