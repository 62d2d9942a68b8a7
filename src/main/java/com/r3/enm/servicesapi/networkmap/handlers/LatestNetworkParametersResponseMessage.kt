/*
 * Wraps the latest signed network parameters, or their absence, in a network map protocol
 * response. The payload is a four-byte length and then the Corda-serialized NetworkParametersData;
 * toStream writes it, fromStream reads it back, and length 0 marks no parameters.
 */
package com.r3.enm.servicesapi.networkmap.handlers

import com.r3.enm.core.sockets.NSSocketMessageNoResponse
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketException
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol
import com.r3.enm.servicesapi.networkmap.payload.NetworkParametersData
import io.netty.buffer.ByteBuf
import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize

/**
 * @property networkParameters Either empty to indicate there are no latest network parameters signed or the last known
 * network parameters.
 */
class LatestNetworkParametersResponseMessage(
        val networkParameters: NetworkParametersData?) :
        NSSocketMessageNoResponse<NetworkMapProtocol>(NetworkMapProtocol.LATEST_NETWORK_PARAMETERS_RESPONSE) {

    override fun toStream(b: ByteBuf) {
        if (networkParameters == null) {
            b.writeInt(0)
        } else {
            // Serialized once, so the same array supplies both the length prefix and the body.
            val networkParametersBytes = networkParameters.serialize().bytes
            b.writeInt(networkParametersBytes.size)
            b.writeBytes(networkParametersBytes)
        }
    }

    companion object {
        fun fromStream(b: ByteBuf): LatestNetworkParametersResponseMessage {
            val size = b.readInt()
            var networkParameters: NetworkParametersData? = null
            // A length of 0, or a negative one, returns a message with null parameters and reads
            // no body.
            if (size > 0) {
                try {
                    // Any exception from this bounds check, the read or deserialize is wrapped
                    // with its message kept; the length read above lies outside this try.
                    require(size <= b.readableBytes()) { "Declared size $size exceeds readable bytes ${b.readableBytes()}" }
                    val buffer = ByteArray(size)
                    b.readBytes(buffer)
                    networkParameters = buffer.deserialize()
                } catch (e: Exception) {
                    throw NetworkServicesSocketException("Error while deserializing data: ${e.message}", e)
                }

            }
            return LatestNetworkParametersResponseMessage(networkParameters)
        }
    }
}
