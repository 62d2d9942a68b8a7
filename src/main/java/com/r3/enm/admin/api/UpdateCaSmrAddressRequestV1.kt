/*
 * Request that carries the CA SMR plugin address as an InetSocketAddress, which may be null.
 * functionName returns the fixed FUNCTION_NAME.
 */
package com.r3.enm.admin.api

import java.net.InetSocketAddress

class UpdateCaSmrAddressRequestV1(
        val smrCaPluginAddress: InetSocketAddress?
) : Request {
    override fun functionName(): String {
        return FUNCTION_NAME
    }

    companion object {
        const val FUNCTION_NAME = "v1/ZoneService:UpdateCaSmrAddress"
    }
}
