/*
 * Transports the most recent uploaded unsigned network maps, or none, in a network map protocol
 * response. Encoding is a four-byte length followed by the Corda-serialized NetworkMapsData, with
 * 0 signalling null, and fromStream expects exactly what toStream produces.
 */
package com.r3.enm.servicesapi.networkmap.handlers

import com.r3.enm.core.sockets.NSSocketMessageNoResponse
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketException
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol
import com.r3.enm.servicesapi.networkmap.payload.NetworkMapsData
import io.netty.buffer.ByteBuf
import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize

/**
 * @property networkMapsData Either empty to indicate there are no latest network map uploaded or the last known
 * network map uploaded.
 */
class LatestUnsignedNetworkMapResponseMessage(
        val networkMapsData: NetworkMapsData?) :
        NSSocketMessageNoResponse<NetworkMapProtocol>(NetworkMapProtocol.LATEST_UNSIGNED_NETWORK_MAP_RESPONSE) {

    override fun toStream(b: ByteBuf) {
        // Writing only the int 0 keeps the message body at four bytes when there is no map.
        if (networkMapsData == null) {
            b.writeInt(0)
        } else {
            val networkMapBytes = networkMapsData.serialize().bytes
            b.writeInt(networkMapBytes.size)
            b.writeBytes(networkMapBytes)
        }
    }

    companion object {
        fun fromStream(b: ByteBuf): LatestUnsignedNetworkMapResponseMessage {
            val size = b.readInt()
            var networkMapsData: NetworkMapsData? = null
            if (size > 0) {
                try {
                    // Rejects a declared length beyond the readable bytes before allocating, so a
                    // bad prefix cannot request a huge array.
                    require(size <= b.readableBytes()) { "Declared size $size exceeds readable bytes ${b.readableBytes()}" }
                    val buffer = ByteArray(size)
                    b.readBytes(buffer)
                    // The expected type is inferred from the variable, NetworkMapsData.
                    networkMapsData = buffer.deserialize()
                } catch (e: Exception) {
                    throw NetworkServicesSocketException("Error while deserializing data: ${e.message}", e)
                }

            }
            return LatestUnsignedNetworkMapResponseMessage(networkMapsData)
        }
    }
}
