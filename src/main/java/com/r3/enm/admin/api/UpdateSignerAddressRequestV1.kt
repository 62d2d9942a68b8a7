/*
 * Request that carries the signer address as a non-null InetSocketAddress. functionName returns
 * the fixed FUNCTION_NAME constant.
 */
package com.r3.enm.admin.api

import java.net.InetSocketAddress

class UpdateSignerAddressRequestV1(
        val signerAddress: InetSocketAddress
) : Request {

    override fun functionName(): String {
        return FUNCTION_NAME
    }

    companion object {
        const val FUNCTION_NAME = "v1/ZoneService:UpdateSignerAddress"
    }
}
