/*
 * Asks which private network a public key hash maps to, as a message that expects a response. The
 * hash is sent as its Corda-serialized bytes behind an int length, and fromStream reads that same
 * layout back.
 */
package com.r3.enm.servicesapi.identitymanager.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketException
import com.r3.enm.servicesapi.identitymanager.IdentityManagerProtocol
import io.netty.buffer.ByteBuf
import net.corda.core.crypto.SecureHash
import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize

@Deprecated("Private network maps are no longer supported")
class RetrievePrivateNetworkMappingMessage(val publicKeyHash: SecureHash) : NSSocketMessageResponds<IdentityManagerProtocol>(IdentityManagerProtocol.RETRIEVE_PRIVATE_NETWORK_MAPPING) {

    override fun toStream(b: ByteBuf) {
        val publicKeyHashBytes = publicKeyHash.serialize().bytes
        b.writeInt(publicKeyHashBytes.size)
        b.writeBytes(publicKeyHashBytes)
    }

    companion object {
        fun fromStream(b: ByteBuf): RetrievePrivateNetworkMappingMessage {
            val publicKeyHashBytesLen = b.readInt()
            // Reading and deserializing share one try block. A short buffer, a negative length or
            // bytes that aren't a SecureHash therefore all surface as
            // NetworkServicesSocketException carrying the cause.
            val publicKeyHash = try {
                val buffer = ByteArray(publicKeyHashBytesLen)
                b.readBytes(buffer)
                buffer.deserialize<SecureHash>()
            } catch (ex: Exception) {
                throw NetworkServicesSocketException("Error while deserializing data: ${ex.message}", ex)
            }
            return RetrievePrivateNetworkMappingMessage(publicKeyHash)
        }
    }
}
