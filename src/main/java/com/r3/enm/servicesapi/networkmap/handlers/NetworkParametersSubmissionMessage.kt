/*
 * Sends network parameters, optionally with their signature, to the network map service and
 * rebuilds them on the receiving side. The body is two length-prefixed serialized blocks,
 * parameters first and then the signature, and fromStream must read them in that order. Unlike the
 * signature, the parameters block is required, so its length must be positive.
 */
package com.r3.enm.servicesapi.networkmap.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketException
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol
import io.netty.buffer.ByteBuf
import net.corda.core.internal.DigitalSignatureWithCert
import net.corda.core.node.NetworkParameters
import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize

/**
 * Submits network parameters, answered by [NetworkParametersSubmissionResponse].
 *
 * @property signature The signature over the serialized parameters; null submits them unsigned.
 */
class NetworkParametersSubmissionMessage(val networkParameters: NetworkParameters, val signature: DigitalSignatureWithCert?) :
        NSSocketMessageResponds<NetworkMapProtocol>(NetworkMapProtocol.NETWORK_PARAMETERS_SUBMISSION) {

    /**
     * Layout: the length and serialized bytes of the parameters, then those of the signature
     * (length 0 for null).
     */
    override fun toStream(b: ByteBuf) {
        // The parameters are serialized once, and their byte count is written before the bytes so
        // the reader knows where the signature block starts.
        val networkParametersBytes = networkParameters.serialize().bytes
        b.writeInt(networkParametersBytes.size)
        b.writeBytes(networkParametersBytes)
        if (signature == null) {
            b.writeInt(0)
        } else {
            val signatureBytes = signature.serialize().bytes
            b.writeInt(signatureBytes.size)
            b.writeBytes(signatureBytes)
        }
    }

    companion object {
        fun fromStream(b: ByteBuf): NetworkParametersSubmissionMessage {
            // The whole decode sits in one try, so a failed check or a failed deserialization of
            // either block surfaces as NetworkServicesSocketException with the cause attached.
            try {
                val size = b.readInt()
                // A parameters block of size 0 is rejected, while a signature of size 0 below
                // means unsigned; for example, lengths 120 and then 0 give parameters with a null
                // signature.
                require(size > 0 && size <= b.readableBytes()) { "Invalid network parameters size $size, ${b.readableBytes()} bytes readable" }
                val networkParameters = ByteArray(size).also { b.readBytes(it) }.deserialize<NetworkParameters>()
                val signatureSize = b.readInt()
                require(signatureSize <= b.readableBytes()) { "Declared size $signatureSize exceeds readable bytes ${b.readableBytes()}" }
                val signature = if (signatureSize > 0) {
                    ByteArray(signatureSize).also { b.readBytes(it) }.deserialize<DigitalSignatureWithCert>()
                } else {
                    null
                }
                return NetworkParametersSubmissionMessage(networkParameters, signature)
            } catch (e: Exception) {
                throw NetworkServicesSocketException("Error while deserializing data: ${e.message}", e)
            }
        }
    }
}
