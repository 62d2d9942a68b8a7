/*
 * Carries the server's answer to a node info hashes request as a serialized NodeInfoHashes, or as
 * nothing. toStream writes a 4-byte length and then the bytes, and fromStream reads them back in
 * the same order. A zero length stands for null on both sides.
 */
package com.r3.enm.servicesapi.networkmap.handlers

import com.r3.enm.core.sockets.NSSocketMessageNoResponse
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketException
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol
import com.r3.enm.servicesapi.networkmap.payload.NodeInfoHashes
import io.netty.buffer.ByteBuf
import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize

/**
 * @property nodeInfoHashes The hashes of the published node infos, or null when the server has none to give.
 */
class NodeInfoHashesResponseMessage(
        val nodeInfoHashes: NodeInfoHashes?) :
        NSSocketMessageNoResponse<NetworkMapProtocol>(NetworkMapProtocol.NODE_INFO_HASHES_RESPONSE) {

    /**
     * Writes a 4-byte length, then the serialized bytes. Null goes out as a zero length.
     */
    override fun toStream(b: ByteBuf) {
        if (nodeInfoHashes == null) {
            b.writeInt(0)
        } else {
            val bytes = nodeInfoHashes.serialize().bytes
            b.writeInt(bytes.size)
            b.writeBytes(bytes)
        }
    }

    companion object {
        fun fromStream(b: ByteBuf): NodeInfoHashesResponseMessage {
            val size = b.readInt()
            var nodeInfoHashes: NodeInfoHashes? = null
            // Both negative and zero sizes decode as null without reading further; for example, a
            // null sender writes 0.
            if (size > 0) {
                try {
                    // Checking the declared size against the readable bytes turns truncated input
                    // into a NetworkServicesSocketException through the catch below, rather than
                    // allocating the full declared array.
                    require(size <= b.readableBytes()) { "Declared size $size exceeds readable bytes ${b.readableBytes()}" }
                    val buffer = ByteArray(size)
                    b.readBytes(buffer)
                    nodeInfoHashes = buffer.deserialize()
                } catch (e: Exception) {
                    throw NetworkServicesSocketException("Error while deserializing data: ${e.message}", e)
                }
            }
            return NodeInfoHashesResponseMessage(nodeInfoHashes)
        }
    }
}
