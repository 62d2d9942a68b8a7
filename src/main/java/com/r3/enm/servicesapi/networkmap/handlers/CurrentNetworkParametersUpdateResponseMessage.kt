/*
 * Sends an optional parameters update in a network map protocol response, framed as a four-byte
 * length and the Corda-serialized ParametersUpdateData. toStream and fromStream mirror each other,
 * with length 0 meaning no update.
 */
package com.r3.enm.servicesapi.networkmap.handlers

import com.r3.enm.core.sockets.NSSocketMessageNoResponse
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketException
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol
import com.r3.enm.servicesapi.networkmap.payload.ParametersUpdateData
import io.netty.buffer.ByteBuf
import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize

class CurrentNetworkParametersUpdateResponseMessage(
        val parametersUpdate: ParametersUpdateData?
) : NSSocketMessageNoResponse<NetworkMapProtocol>(NetworkMapProtocol.CURRENT_NETWORK_PARAMETERS_UPDATE_RESPONSE) {

    override fun toStream(b: ByteBuf) {
        if (parametersUpdate == null) {
            b.writeInt(0)
        } else {
            // The size written is the exact serialized byte count, so fromStream reads precisely
            // that many bytes, e.g. 120 bytes after the int 120.
            val parametersUpdateBytes = parametersUpdate.serialize().bytes
            b.writeInt(parametersUpdateBytes.size)
            b.writeBytes(parametersUpdateBytes)
        }
    }

    companion object {
        fun fromStream(b: ByteBuf): CurrentNetworkParametersUpdateResponseMessage {
            val size = b.readInt()
            var parametersUpdate: ParametersUpdateData? = null
            // Any non-positive length leaves the update null.
            if (size > 0) {
                try {
                    // A length larger than what remains in the buffer, e.g. 500 with 200 readable,
                    // fails here and is rewrapped below as NetworkServicesSocketException.
                    require(size <= b.readableBytes()) { "Declared size $size exceeds readable bytes ${b.readableBytes()}" }
                    val buffer = ByteArray(size)
                    b.readBytes(buffer)
                    parametersUpdate = buffer.deserialize()
                } catch (e: Exception) {
                    throw NetworkServicesSocketException("Error while deserializing data: ${e.message}", e)
                }
            }
            return CurrentNetworkParametersUpdateResponseMessage(parametersUpdate)
        }
    }
}
