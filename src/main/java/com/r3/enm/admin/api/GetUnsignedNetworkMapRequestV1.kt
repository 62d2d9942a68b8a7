/*
 * Request naming one subzone by id; functionName returns the fixed FUNCTION_NAME constant for
 * every instance.
 */
package com.r3.enm.admin.api

class GetUnsignedNetworkMapRequestV1(
        val subZoneId: Long
) : Request {
    companion object {
        const val FUNCTION_NAME = "v1/Signer:GetUnsignedNetworkMap"
    }

    override fun functionName(): String {
        return FUNCTION_NAME
    }
}
