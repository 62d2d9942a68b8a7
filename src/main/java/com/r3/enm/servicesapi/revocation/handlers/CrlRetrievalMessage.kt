/*
 * Encodes an optional CRL issuer name for a CRL_RETRIEVE request as a 4-byte length followed by
 * that many UTF-8 bytes. A length of 0 stands for no issuer, and fromStream reads the fields in
 * the same order toStream writes them.
 */
package com.r3.enm.servicesapi.revocation.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.servicesapi.revocation.RevocationProtocol
import io.netty.buffer.ByteBuf

class CrlRetrievalMessage (val issuer: String?) : NSSocketMessageResponds<RevocationProtocol>(
    protocol =  RevocationProtocol.CRL_RETRIEVE
) {
    override fun toStream(b: ByteBuf) {
        if (issuer == null) {
            // An empty issuer string also has 0 bytes, so both null and "" decode as null.
            b.writeInt(0)
        } else {
            // Length prefix is the encoded byte count, as read back in fromStream
            b.writeInt(issuer.toByteArray(Charsets.UTF_8).size)
            b.writeCharSequence(issuer, Charsets.UTF_8)
        }
    }

    companion object {
        fun fromStream(b: ByteBuf): CrlRetrievalMessage {
            val size = b.readInt()
            // A size of 0 or less gives null. For example, "ab" is written as 2 and then two
            // bytes, and is read back with size 2.
            val issuer = if (size > 0) b.readCharSequence(size, Charsets.UTF_8).toString() else null
            return CrlRetrievalMessage(
                    issuer = issuer)
        }
    }
}
