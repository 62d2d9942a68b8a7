/*
 * Maps each admin message kind to a decoder that builds its message from a Netty ByteBuf; clients
 * pick a decoder by constant ordinal, so constant order fixes the wire numbering.
 */
package com.r3.enm.admin.api.protocol

import com.r3.enm.admin.api.handlers.AdminPingMessage
import com.r3.enm.admin.api.handlers.AdminPingResponse
import com.r3.enm.admin.api.handlers.RpcRequestMessage
import com.r3.enm.admin.api.handlers.RpcResponseMessage
import com.r3.enm.core.sockets.NSSocketMessage
import io.netty.buffer.ByteBuf

enum class AdminProtocol(val fromStream:(ByteBuf)->NSSocketMessage<*>) {
    RPC_REQUEST(RpcRequestMessage.Companion::fromStream),
    RPC_RESPONSE(RpcResponseMessage.Companion::fromStream),
    /**
     * PING reads nothing from the buffer and always yields a new AdminPingMessage.
     */
    PING({ AdminPingMessage() }),
    PING_RESPONSE(AdminPingResponse.Companion::fromStream)
}
