package com.r3.enm.servicesapi.networkmap.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketException
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol
import io.netty.buffer.ByteBuf
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize
import net.corda.nodeapi.internal.network.NetworkMap
import kotlin.text.Charsets.UTF_8

/**
 * Submits a signed network map, answered by [NetworkMapSubmissionResponse].
 *
 * @property networkId The private network the map belongs to; null for the public network map.
 */
class NetworkMapSubmissionMessage(val networkId: String?, val signedNetworkMap: SignedDataWithCert<NetworkMap>) :
        NSSocketMessageResponds<NetworkMapProtocol>(NetworkMapProtocol.NETWORK_MAP_SUBMISSION) {

    /**
     * Layout: networkId length and UTF-8 bytes (0 for null), then the length and serialized bytes
     * of the signed map.
     */
    override fun toStream(b: ByteBuf) {
        if (networkId == null) {
            b.writeInt(0)
        } else {
            b.writeInt(networkId.toByteArray(UTF_8).size)
            b.writeCharSequence(networkId, UTF_8)
        }
        val signedNetworkMapBytes = signedNetworkMap.serialize().bytes
        b.writeInt(signedNetworkMapBytes.size)
        b.writeBytes(signedNetworkMapBytes)
    }

    companion object {
        fun fromStream(b: ByteBuf): NetworkMapSubmissionMessage {
            val networkIdLen = b.readInt()
            val networkId = if (networkIdLen > 0) b.readCharSequence(networkIdLen, UTF_8).toString() else null
            val size = b.readInt()
            val signedNetworkMap = try {
                require(size > 0 && size <= b.readableBytes()) { "Invalid signed network map size $size, ${b.readableBytes()} bytes readable" }
                ByteArray(size).also { b.readBytes(it) }.deserialize<SignedDataWithCert<NetworkMap>>()
            } catch (e: Exception) {
                throw NetworkServicesSocketException("Error while deserializing data: ${e.message}", e)
            }
            return NetworkMapSubmissionMessage(networkId, signedNetworkMap)
        }
    }
}
