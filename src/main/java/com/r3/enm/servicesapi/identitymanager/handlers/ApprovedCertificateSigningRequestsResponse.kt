/*
 * Sends the approved certificate signing requests plus an optional error. The layout is an int
 * length and the Corda-serialized set, then an int UTF-8 byte count and the error text, with zero
 * meaning none. fromStream reads the fields in the same order and decodes the set through
 * readDeserialized.
 */
package com.r3.enm.servicesapi.identitymanager.handlers

import com.r3.enm.core.sockets.NSSocketMessageNoResponse
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketException
import com.r3.enm.model.CertificateSigningRequest
import com.r3.enm.servicesapi.identitymanager.IdentityManagerProtocol

import io.netty.buffer.ByteBuf

import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize

/**
 * Return a set of approved certificate signing requests.
 */
class ApprovedCertificateSigningRequestsResponse(val requests: Set<CertificateSigningRequest>, val errorMessage: String?) : NSSocketMessageNoResponse<IdentityManagerProtocol>(IdentityManagerProtocol.APPROVED_CERTIFICATE_SIGNING_REQUESTS_RESPONSE) {

    companion object {
        fun fromStream(b: ByteBuf): ApprovedCertificateSigningRequestsResponse {

            // b.readInt() runs before readDeserialized, so the length prefix is consumed first and
            // sets how many bytes get deserialized.
            val requests = b.readDeserialized<Set<CertificateSigningRequest>>(b.readInt())

            val messageLen = b.readInt()
            // Zero marks a missing error, so an empty errorMessage also decodes as null.
            val message = if (messageLen > 0) {
                b.readCharSequence(messageLen, Charsets.UTF_8).toString()
            } else {
                null
            }

            return ApprovedCertificateSigningRequestsResponse(requests, message)
        }
    }

    override fun toStream(b: ByteBuf) {
        // The set is serialized unconditionally, even when empty, because fromStream reads its
        // length prefix without any check.
        val requestsBytes = this.requests.serialize().bytes
        b.writeInt(requestsBytes.size)
        b.writeBytes(requestsBytes)
        if (errorMessage == null) {
            b.writeInt(0)
        } else {
            b.writeInt(errorMessage.toByteArray(Charsets.UTF_8).size)
            b.writeCharSequence(errorMessage, Charsets.UTF_8)
        }
    }
}

/**
 * Reads [size] bytes and deserializes them, wrapping any failure in a [NetworkServicesSocketException].
 */
private inline fun <reified T : Any> ByteBuf.readDeserialized(size: Int): T {
    // A negative size fails in ByteArray, and too few readable bytes fail in readBytes. Both
    // failures happen inside the try and are wrapped like decode errors.
    try {
        val buffer = ByteArray(size)
        readBytes(buffer)
        return buffer.deserialize<T>()
    } catch (e: Exception) {
        throw NetworkServicesSocketException("Error while deserializing data: " + e.message, e)
    }
}
