/*
 * Admin ping request with an empty payload: its toStream writes no bytes to the buffer.
 */
package com.r3.enm.admin.api.handlers

import com.r3.enm.admin.api.protocol.AdminProtocol
import com.r3.enm.core.sockets.NSSocketMessageResponds

import io.netty.buffer.ByteBuf

class AdminPingMessage : NSSocketMessageResponds<AdminProtocol> (
        AdminProtocol.PING) {

    override fun toStream(b: ByteBuf) {}

}
