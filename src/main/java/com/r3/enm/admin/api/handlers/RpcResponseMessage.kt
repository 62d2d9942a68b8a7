package com.r3.enm.admin.api.handlers

import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.admin.api.protocol.AdminProtocol
import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketException

import io.netty.buffer.ByteBuf

import kotlin.text.Charsets

import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize

/**
 * Class representing a AdminRPC Response message
 *
 * @param status The number 0 for success, another value means failure.
 * @param errorMessage Nullable string of the exception message happened on the server.
 * @param errorType Nullable type of the error.
 * @param body Nullable string with any data the server sends back.
 *
 */
data class RpcResponseMessage(
        val status: String,
        val errorMessage: String?,
        val errorType: AdminRpcErrors?,
        val body: String?): NSSocketMessageResponds<AdminProtocol>(
        AdminProtocol.RPC_RESPONSE) {

    /**
     * Fields go out as status, errorMessage, errorType, body, each with an int length prefix;
     * fromStream reads them in this order.
     */
    override fun toStream(b: ByteBuf) {
        // Write status code.
        b.writeInt(status.length)
        b.writeCharSequence(status, STATUS_CHARSET)

        // Write errorMessage
        if (errorMessage == null) {
            b.writeInt(0) // 0 means null String on the wire
        } else {
            // The char count equals the byte count under US-ASCII. An empty message writes 0 and
            // decodes as null, like a missing one.
            b.writeInt(errorMessage.length)
            b.writeCharSequence(errorMessage, ERROR_CHARSET)
        }

        // Write errorType
        if (errorType == null) {
            b.writeInt(0) // 0 means null on the wire
        } else {
            // The error type goes through Corda serialization, so its prefix is the serialized
            // byte count.
            val ba: ByteArray = errorType.serialize().bytes
            b.writeInt(ba.size)
            b.writeBytes(ba)
        }

        // Write body
        b.writeInt(body?.toByteArray(BODY_CHARSET)?.size ?: 0) // Byte length, 0 means null string
        // The prefix above counts UTF-8 bytes, not chars. An empty body decodes as null.
        if (body != null) {
            b.writeCharSequence(body, BODY_CHARSET)
        }
    }

    companion object {
        val STATUS_CHARSET = Charsets.US_ASCII
        // As convention we will use status "0" for success which matches sending null error message.
        const val STATUS_SUCCESS = "0"
        const val STATUS_ERROR = "1"

        val ERROR_CHARSET = Charsets.US_ASCII
        // Charset for the body of the message
        val BODY_CHARSET = Charsets.UTF_8

        fun fromStream(b: ByteBuf): RpcResponseMessage {

            // Read the status
            val statusSize = b.readInt()
            // Status has no null marker, so a zero size gives an empty string.
            val status = b.readCharSequence(statusSize, STATUS_CHARSET).toString()

            // Read the errorMessage
            val errorSize = b.readInt()
            val errorMessage = if (errorSize == 0) {
                null
            } else {
                b.readCharSequence(errorSize, ERROR_CHARSET).toString()
            }

            // Read the errorType, falling back to GENERAL_ERROR when it cannot be deserialized
            val errorTypeSize = b.readInt()
            val errorType = if (errorTypeSize == 0) {
                null
            } else {
                // Any failure here, including the size check, is wrapped and then mapped to
                // GENERAL_ERROR. An unreadable error type therefore does not fail the whole
                // response.
                try {
                    try {
                        // This check runs before allocation, so a negative or oversized prefix
                        // never creates the array.
                        if (errorTypeSize < 0 || errorTypeSize > b.readableBytes()) {
                            throw IndexOutOfBoundsException("errorType size $errorTypeSize exceeds readable bytes ${b.readableBytes()}")
                        }
                        val ba = ByteArray(errorTypeSize) // allocate a buffer for the specific size.
                        b.readBytes(ba)
                        ba.deserialize<AdminRpcErrors>()
                    } catch (e: Exception) {
                        throw NetworkServicesSocketException("Error while deserializing data: ${e.message}", e)
                    }
                } catch (e: NetworkServicesSocketException) {
                    AdminRpcErrors.GENERAL_ERROR
                }
            }

            // Read the body
            val bodySize = b.readInt()
            val body = if (bodySize == 0) {
                null
            } else {
                b.readCharSequence(bodySize, BODY_CHARSET).toString()
            }

            return RpcResponseMessage(status, errorMessage, errorType, body)
        }

        /**
         * A success carries status "0" and no error fields.
         */
        fun successfulResponse(body: String?): RpcResponseMessage {
            return RpcResponseMessage(STATUS_SUCCESS, null, null, body);
        }

        /**
         * An error carries status "1" and never a body.
         */
        fun errorResponse(error: String, errorType: AdminRpcErrors): RpcResponseMessage {
            return RpcResponseMessage(STATUS_ERROR, error, errorType,null);
        }
    }
}
