package com.r3.enm.servicesapi.networkmap.handlers

import com.r3.enm.core.sockets.NSSocketMessageResponds
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol
import io.netty.buffer.ByteBuf

/**
 * Switches the network to the parameters of the update [updateId], answered by
 * [SwitchFlagDayResponse]. The body is the id as one 8-byte long.
 */
class SwitchFlagDayMessage(val updateId: Long) : NSSocketMessageResponds<NetworkMapProtocol>(NetworkMapProtocol.SWITCH_FLAG_DAY) {
    override fun toStream(b: ByteBuf) {
        b.writeLong(updateId)
    }

    companion object {
        fun fromStream(b: ByteBuf): SwitchFlagDayMessage = SwitchFlagDayMessage(b.readLong())
    }
}
