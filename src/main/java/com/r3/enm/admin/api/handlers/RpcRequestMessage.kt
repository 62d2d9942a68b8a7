package com.r3.enm.admin.api.handlers

import com.r3.enm.admin.api.protocol.AdminProtocol
import com.r3.enm.core.sockets.NSSocketMessageResponds

import io.netty.buffer.ByteBuf

import kotlin.text.Charsets

/**
 * Class representing a AdminRPC Request message
 *
 * @param userToken (may be null) A user token as used by User Access Control
 * @param function
 *
 */
data class RpcRequestMessage(
        val userToken: String?,
        val function: String,
        val body: String?): NSSocketMessageResponds<AdminProtocol>(
        AdminProtocol.RPC_REQUEST) {

    /**
     * Fields go out as token, function, body, each an int length then its bytes; fromStream reads
     * them in this order.
     */
    override fun toStream(b: ByteBuf) {
        // Write userToken
        if (userToken == null) {
            b.writeInt(0)
        } else {
            // The char count works as the byte count because US-ASCII uses one byte per char. An
            // empty token writes 0 and reads back as null.
            b.writeInt(userToken.length)
            b.writeCharSequence(userToken, USER_TOKEN_CHARSET)
        }

        // Write function
        b.writeInt(function.length)
        b.writeCharSequence(function, FUNCTION_CHARSET)

        // Write body
        b.writeInt(body?.toByteArray(BODY_CHARSET)?.size ?: 0) // Byte length before the actual body. 0 means null
        // The prefix above is the UTF-8 byte length, not the char count: "é" is 1 char but 2
        // bytes. An empty body also writes 0 and reads back as null.
        if (body != null) {
            b.writeCharSequence(body, BODY_CHARSET)
        }

    }

    companion object {
        // USER_TOKEN and FUNCTION_NAME encoding in charset US_ASCII
        val USER_TOKEN_CHARSET = Charsets.US_ASCII
        val FUNCTION_CHARSET = Charsets.US_ASCII
        // Charset for the body of the message
        val BODY_CHARSET = Charsets.UTF_8

        fun fromStream(b: ByteBuf): RpcRequestMessage {
            // First read the userToken
            val size = b.readInt()
            val userToken = if (size == 0) {
                null
            } else {
                b.readCharSequence(size, USER_TOKEN_CHARSET).toString()
            }

            // Next read the function name
            val functionSize = b.readInt()
            // The function has no null marker, so a zero size reads as an empty string.
            val function = b.readCharSequence(functionSize, FUNCTION_CHARSET).toString()

            // Read the body
            val bodySize = b.readInt()
            val body = if (bodySize == 0) {
                null
            } else {
                b.readCharSequence(bodySize, BODY_CHARSET).toString()
            }

            return RpcRequestMessage(userToken, function,body)
        }

    }
}
