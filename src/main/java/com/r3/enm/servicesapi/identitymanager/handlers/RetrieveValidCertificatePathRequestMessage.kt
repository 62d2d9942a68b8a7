/*
 * Requests the valid certificate path for a legal entity name, as a message that expects a
 * response. The name is carried as its Corda-serialized bytes behind an int length, and toStream
 * and fromStream use that same layout.
 */
package com.r3.enm.servicesapi.identitymanager.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketException
import com.r3.enm.servicesapi.identitymanager.IdentityManagerProtocol
import io.netty.buffer.ByteBuf
import net.corda.core.identity.CordaX500Name
import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize

class RetrieveValidCertificatePathRequestMessage(val legalEntityName: CordaX500Name) : NSSocketMessageResponds<IdentityManagerProtocol>(IdentityManagerProtocol.RETRIEVE_VALID_CERTIFICATE_PATH_REQUEST) {

    override fun toStream(b: ByteBuf) {
        // These bytes are the full serialized CordaX500Name; no hashing takes place here.
        val legalEntityNameHash = legalEntityName.serialize().bytes
        b.writeInt(legalEntityNameHash.size)
        b.writeBytes(legalEntityNameHash)
    }

    companion object {
        fun fromStream(b: ByteBuf): RetrieveValidCertificatePathRequestMessage {
            val legalEntityNameHashLen = b.readInt()
            // A negative or oversized length, or bytes that don't deserialize to a CordaX500Name,
            // are all wrapped in NetworkServicesSocketException.
            val legalEntityNameHash = try {
                val buffer = ByteArray(legalEntityNameHashLen)
                b.readBytes(buffer)
                buffer.deserialize<CordaX500Name>()
            } catch (ex: Exception) {
                throw NetworkServicesSocketException("Error while deserializing data: ${ex.message}", ex)
            }
            return RetrieveValidCertificatePathRequestMessage(legalEntityNameHash)
        }
    }
}
