/*
 * Holds the latest unsigned network parameters, or none, as a network map protocol response.
 * toStream emits a four-byte length and the Corda-serialized UnsignedNetworkParametersData,
 * writing 0 when absent; fromStream reads the length, and only a positive one leads to a bounded
 * read and deserialization.
 */
package com.r3.enm.servicesapi.networkmap.handlers

import com.r3.enm.core.sockets.NSSocketMessageNoResponse
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketException
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol
import com.r3.enm.servicesapi.networkmap.payload.UnsignedNetworkParametersData
import io.netty.buffer.ByteBuf
import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize

/**
 * @property networkParameters Either empty to indicate there are no latest unsigned network parameters or the last known
 * network parameters.
 */
class LatestUnsignedNetworkParametersResponseMessage(
        val networkParameters: UnsignedNetworkParametersData?) :
        NSSocketMessageNoResponse<NetworkMapProtocol>(NetworkMapProtocol.LATEST_UNSIGNED_NETWORK_PARAMETERS_RESPONSE) {

    override fun toStream(b: ByteBuf) {
        if (networkParameters == null) {
            b.writeInt(0)
        } else {
            // For parameters that serialize to 64 bytes, the buffer receives the int 64 and then
            // those 64 bytes.
            val networkParametersBytes = networkParameters.serialize().bytes
            b.writeInt(networkParametersBytes.size)
            b.writeBytes(networkParametersBytes)
        }
    }

    companion object {
        fun fromStream(b: ByteBuf): LatestUnsignedNetworkParametersResponseMessage {
            val size = b.readInt()
            var networkParameters: UnsignedNetworkParametersData? = null
            if (size > 0) {
                try {
                    // With size 80 and only 40 readable bytes this throws before any array is
                    // allocated or body bytes are consumed.
                    require(size <= b.readableBytes()) { "Declared size $size exceeds readable bytes ${b.readableBytes()}" }
                    val buffer = ByteArray(size)
                    b.readBytes(buffer)
                    networkParameters = buffer.deserialize()
                } catch (e: Exception) {
                    // Keeps the cause, so the original bounds or deserialization error stays
                    // visible to callers.
                    throw NetworkServicesSocketException("Error while deserializing data: ${e.message}", e)
                }
            }
            return LatestUnsignedNetworkParametersResponseMessage(networkParameters)
        }
    }
}
