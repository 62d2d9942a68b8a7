/*
 * Carries the server's answer to a network maps request: the public and private maps as one
 * serialized NetworkMapsData, or nothing. toStream and fromStream share a single length-then-bytes
 * layout, and a length of 0 on the wire means no data in both directions.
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
 * @property networkMapsData The current network maps, or null when none has been signed yet.
 */
class NetworkMapsResponseMessage(
        val networkMapsData: NetworkMapsData?) :
        NSSocketMessageNoResponse<NetworkMapProtocol>(NetworkMapProtocol.NETWORK_MAPS_RESPONSE) {

    /**
     * Writes a 4-byte length, then the serialized bytes. Null goes out as a zero length.
     */
    override fun toStream(b: ByteBuf) {
        if (networkMapsData == null) {
            b.writeInt(0)
        } else {
            val bytes = networkMapsData.serialize().bytes
            b.writeInt(bytes.size)
            b.writeBytes(bytes)
        }
    }

    companion object {
        fun fromStream(b: ByteBuf): NetworkMapsResponseMessage {
            val size = b.readInt()
            var networkMapsData: NetworkMapsData? = null
            // A size of zero or less skips reading and yields null, so nothing past the length is
            // consumed.
            if (size > 0) {
                try {
                    // The size is checked before allocating, so a length larger than what arrived
                    // fails with a clear message instead of allocating a large array and then
                    // hitting an index error.
                    require(size <= b.readableBytes()) { "Declared size $size exceeds readable bytes ${b.readableBytes()}" }
                    val buffer = ByteArray(size)
                    b.readBytes(buffer)
                    networkMapsData = buffer.deserialize()
                } catch (e: Exception) {
                    throw NetworkServicesSocketException("Error while deserializing data: ${e.message}", e)
                }
            }
            return NetworkMapsResponseMessage(networkMapsData)
        }
    }
}
