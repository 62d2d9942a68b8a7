/*
 * Carries an optional certificate path in an identity manager protocol message. toStream writes a
 * four-byte length and then the Corda-serialized path, using length 0 for no path, and fromStream
 * reads the same layout back, so both methods must change together.
 */
package com.r3.enm.servicesapi.identitymanager.handlers

import com.r3.enm.core.sockets.NSSocketMessageNoResponse
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketException
import com.r3.enm.servicesapi.identitymanager.IdentityManagerProtocol
import io.netty.buffer.ByteBuf
import java.security.cert.CertPath
import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize

/**
 * @property certificatePath Either empty to indicate the certificate path is not yet assigned or the last known assigned
 * certificate path.
 */
class RetrieveValidCertificatePathRequestResponse(
        val certificatePath: CertPath?) :
        NSSocketMessageNoResponse<IdentityManagerProtocol>(IdentityManagerProtocol.RETRIEVE_VALID_CERTIFICATE_PATH_REQUEST_RESPONSE) {

    override fun toStream(b: ByteBuf) {
        if (certificatePath == null) {
            b.writeInt(0)
        } else {
            // A path that serializes to 300 bytes goes out as the int 300 followed by those bytes,
            // 304 bytes in all.
            val certificateSigningRequestBytes = certificatePath.serialize().bytes
            b.writeInt(certificateSigningRequestBytes.size)
            b.writeBytes(certificateSigningRequestBytes)
        }
    }

    companion object {
        fun fromStream(b: ByteBuf): RetrieveValidCertificatePathRequestResponse {
            val size = b.readInt()
            var certificatePath: CertPath? = null
            // Zero or a negative length such as -1 both yield a null path and consume nothing more
            // from the buffer.
            if (size > 0) {
                try {
                    // Checking first stops a corrupt length from allocating an oversized array;
                    // failures here and in deserialize surface as NetworkServicesSocketException.
                    require(size <= b.readableBytes()) { "Declared size $size exceeds readable bytes ${b.readableBytes()}" }
                    val buffer = ByteArray(size)
                    b.readBytes(buffer)
                    certificatePath = buffer.deserialize()
                } catch (e: Exception) {
                    throw NetworkServicesSocketException("Error while deserializing data: ${e.message}", e)
                }
            }
            return RetrieveValidCertificatePathRequestResponse(certificatePath)
        }
    }
}
