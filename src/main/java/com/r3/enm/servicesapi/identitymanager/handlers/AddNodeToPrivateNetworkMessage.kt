package com.r3.enm.servicesapi.identitymanager.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketException
import com.r3.enm.servicesapi.identitymanager.IdentityManagerProtocol

import io.netty.buffer.ByteBuf

import java.util.UUID

import net.corda.core.identity.CordaX500Name
import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize

/**
 * Add a node to a private network.
 * @param identity X500 name of the node to be added
 * @param networkId Optional id of the network the node is attempting to join
 */
@Deprecated("Private network maps are no longer supported")
class AddNodeToPrivateNetworkMessage(val identity: CordaX500Name, val networkId: UUID?) : NSSocketMessageResponds<IdentityManagerProtocol>(IdentityManagerProtocol.ADD_NODE_TO_PRIVATE_NETWORK) {
    companion object {
        fun fromStream(b: ByteBuf): AddNodeToPrivateNetworkMessage {

            val identity = b.readDeserialized<CordaX500Name>(b.readInt())

            val uuidLength = b.readInt()
            val networkId = if (uuidLength > 0) {
                b.readDeserialized<UUID>(uuidLength)
            } else {
                null
            }

            return AddNodeToPrivateNetworkMessage(identity, networkId)
        }
    }

    override fun toStream(b: ByteBuf) {
        val identityBytes = identity.serialize().bytes
        b.writeInt(identityBytes.size)
        b.writeBytes(identityBytes)

        if (networkId == null) {
            b.writeInt(0)
        } else {
            val uuidBytes = networkId.serialize().bytes
            b.writeInt(uuidBytes.size)
            b.writeBytes(uuidBytes)
        }
    }
}

/**
 * Reads [size] bytes and deserializes them, wrapping any failure in a [NetworkServicesSocketException].
 */
private inline fun <reified T : Any> ByteBuf.readDeserialized(size: Int): T {
    try {
        val buffer = ByteArray(size)
        readBytes(buffer)
        return buffer.deserialize<T>()
    } catch (e: Exception) {
        throw NetworkServicesSocketException("Error while deserializing data: " + e.message, e)
    }
}
