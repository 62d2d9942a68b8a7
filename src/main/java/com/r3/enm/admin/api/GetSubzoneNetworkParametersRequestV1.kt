/*
 * Request carrying one subzone id; functionName always returns the FUNCTION_NAME constant, so
 * every instance reports the same name.
 */
package com.r3.enm.admin.api

class GetSubzoneNetworkParametersRequestV1(
    val subZoneId: Long
) : Request {
    companion object {
        const val FUNCTION_NAME = "v1/ZoneService:GetNetworkParameters"
    }

    override fun functionName(): String {
        return FUNCTION_NAME
    }
}
