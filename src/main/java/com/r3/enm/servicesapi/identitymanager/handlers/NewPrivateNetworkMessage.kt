/*
 * Carries a request to create a private network, with its id, name and auto-enrol flag, as a
 * message that expects a response. toStream writes the fields in a fixed order and fromStream
 * reads them back in that same order, so the two must change together. Each variable-length field
 * is sent as an int length followed by its bytes.
 */
package com.r3.enm.servicesapi.identitymanager.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketException
import com.r3.enm.servicesapi.identitymanager.IdentityManagerProtocol
import io.netty.buffer.ByteBuf
import java.util.UUID
import kotlin.text.Charsets.UTF_8
import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize

@Deprecated("Private network maps are no longer supported")
class NewPrivateNetworkMessage(val networkId: UUID, val networkName: String, val autoEnrol: Boolean) : NSSocketMessageResponds<IdentityManagerProtocol>(IdentityManagerProtocol.NEW_PRIVATE_NETWORK) {

    override fun toStream(b: ByteBuf) {
        // The UUID goes through Corda serialization, so its byte count is written first and
        // fromStream sizes its read buffer from it.
        val networkIdBytes = networkId.serialize().bytes
        b.writeInt(networkIdBytes.size)
        b.writeBytes(networkIdBytes)
        // Length prefix is the UTF-8 byte count, matching readCharSequence on the receiving side
        b.writeInt(networkName.toByteArray(UTF_8).size)
        // For "café" the prefix is 5 while the string length is 4; a prefix taken from length
        // would leave the reader one byte short.
        b.writeCharSequence(networkName, UTF_8)
        b.writeBoolean(autoEnrol)
    }

    companion object {
        fun fromStream(b: ByteBuf): NewPrivateNetworkMessage {
            val networkIdLen = b.readInt()
            val networkId = try {
                val buffer = ByteArray(networkIdLen)
                b.readBytes(buffer)
                buffer.deserialize<UUID>()
            } catch (ex: Exception) {
                throw NetworkServicesSocketException("Error while deserializing data: ${ex.message}", ex)
            }
            val networkNameLen = b.readInt()
            val networkName = b.readCharSequence(networkNameLen, UTF_8).toString()
            val autoEnrol = b.readBoolean()
            return NewPrivateNetworkMessage(networkId, networkName, autoEnrol)
        }
    }
}
