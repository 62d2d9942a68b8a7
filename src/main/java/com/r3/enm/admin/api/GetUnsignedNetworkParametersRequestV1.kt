/*
 * Request naming one subzone by id; functionName returns the fixed FUNCTION_NAME constant,
 * whatever subZoneId holds.
 */
package com.r3.enm.admin.api

class GetUnsignedNetworkParametersRequestV1(
    val subZoneId: Long
) : Request {
    companion object {
        const val FUNCTION_NAME = "v1/Signer:GetUnsignedNetworkParameters"
    }

    override fun functionName(): String {
        return FUNCTION_NAME
    }
}
