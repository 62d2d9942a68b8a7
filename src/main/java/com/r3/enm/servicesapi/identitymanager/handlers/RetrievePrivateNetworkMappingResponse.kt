/*
 * Answers a private network mapping request with no reply expected. It echoes the public key hash
 * and carries either the mapped network id or an error. Fields are written and read in the order
 * hash, network id, error message, each behind an int length, and both methods must keep that
 * order in step. Both optional fields use a zero length to stand for null.
 */
package com.r3.enm.servicesapi.identitymanager.handlers

import com.r3.enm.core.sockets.NSSocketMessageNoResponse
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketException
import com.r3.enm.servicesapi.identitymanager.IdentityManagerProtocol
import io.netty.buffer.ByteBuf
import java.util.UUID
import kotlin.text.Charsets.UTF_8
import net.corda.core.crypto.SecureHash
import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize

@Deprecated("Private network maps are no longer supported")
class RetrievePrivateNetworkMappingResponse(val publicKeyHash: SecureHash, val privateNetworkId: UUID?, val errorMessage: String?) : NSSocketMessageNoResponse<IdentityManagerProtocol>(IdentityManagerProtocol.RETRIEVE_PRIVATE_NETWORK_MAPPING_RESPONSE) {

    override fun toStream(b: ByteBuf) {
        // The hash is always present, so it has no null marker. Its length is whatever Corda
        // serialization produces.
        val publicKeyHashBytes = publicKeyHash.serialize().bytes
        b.writeInt(publicKeyHashBytes.size)
        b.writeBytes(publicKeyHashBytes)
        if (privateNetworkId == null) {
            // A zero length stands for no network id, and fromStream then reads no bytes for this
            // field.
            b.writeInt(0)
        } else {
            val privateNetworkIdBytes = privateNetworkId.serialize().bytes
            b.writeInt(privateNetworkIdBytes.size)
            b.writeBytes(privateNetworkIdBytes)
        }
        if (errorMessage == null) {
            b.writeInt(0)
        } else {
            // Length prefix is the UTF-8 byte count, matching readCharSequence on the receiving side
            b.writeInt(errorMessage.toByteArray(UTF_8).size)
            b.writeCharSequence(errorMessage, UTF_8)
        }
    }

    companion object {
        fun fromStream(b: ByteBuf): RetrievePrivateNetworkMappingResponse {
            val publicKeyHashBytesLen = b.readInt()
            val publicKeyHash = try {
                val buffer = ByteArray(publicKeyHashBytesLen)
                b.readBytes(buffer)
                buffer.deserialize<SecureHash>()
            } catch (ex: Exception) {
                throw NetworkServicesSocketException("Error while deserializing data: ${ex.message}", ex)
            }
            val privateNetworkIdBytesLen = b.readInt()
            // Any length of zero or less yields null without touching the buffer. Unlike for the
            // hash, a negative length here is not an error.
            val privateNetworkId = if (privateNetworkIdBytesLen > 0) {
                try {
                    val buffer = ByteArray(privateNetworkIdBytesLen)
                    b.readBytes(buffer)
                    buffer.deserialize<UUID>()
                } catch (ex: Exception) {
                    throw NetworkServicesSocketException("Error while deserializing data: ${ex.message}", ex)
                }
            } else {
                null
            }
            val errorMessageLen = b.readInt()
            // An empty error string is written with length 0, so it comes back as null, the same
            // as a missing one.
            val errorMessage = if (errorMessageLen > 0) {
                b.readCharSequence(errorMessageLen, UTF_8).toString()
            } else {
                null
            }
            return RetrievePrivateNetworkMappingResponse(publicKeyHash, privateNetworkId, errorMessage)
        }
    }
}
