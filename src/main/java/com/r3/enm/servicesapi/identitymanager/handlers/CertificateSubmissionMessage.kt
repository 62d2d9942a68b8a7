/*
 * Carries a signed certificate path for one request across the identity-manager socket, encoding
 * it in toStream and decoding it in fromStream. The two methods mirror each other, with three
 * length-prefixed fields in the same order, so a change to one must be made in the other.
 */
package com.r3.enm.servicesapi.identitymanager.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketException
import com.r3.enm.servicesapi.identitymanager.IdentityManagerProtocol
import io.netty.buffer.ByteBuf
import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize
import java.security.cert.CertPath

/**
 * The certificate path signed for a request: the request id and the signers as length-prefixed
 * UTF-8, then the serialized path after its length.
 */
class CertificateSubmissionMessage(val requestId: String, val signers: String, val certPath: CertPath) : NSSocketMessageResponds<IdentityManagerProtocol>(IdentityManagerProtocol.CERTIFICATE_SUBMISSION) {
    override fun toStream(b: ByteBuf) {
        // Each field is written as a 4-byte byte count followed by its bytes; for example the
        // request id "req-7" goes out as length 5 and then five bytes.
        listOf(requestId.toByteArray(Charsets.UTF_8), signers.toByteArray(Charsets.UTF_8), certPath.serialize().bytes).forEach {
            b.writeInt(it.size)
            b.writeBytes(it)
        }
    }

    companion object {
        fun fromStream(b: ByteBuf): CertificateSubmissionMessage {
            val requestId = b.readCharSequence(b.readInt(), Charsets.UTF_8).toString()
            val signers = b.readCharSequence(b.readInt(), Charsets.UTF_8).toString()
            // A failure to deserialize the path is rethrown as NetworkServicesSocketException with
            // the original cause kept, so callers handle one socket-level exception type.
            val certPath = try {
                ByteArray(b.readInt()).also { b.readBytes(it) }.deserialize<CertPath>()
            } catch (e: Exception) {
                throw NetworkServicesSocketException("Error while deserializing data: ${e.message}", e)
            }
            return CertificateSubmissionMessage(requestId, signers, certPath)
        }
    }
}
