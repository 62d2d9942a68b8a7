/*
 * Request carrying a subzone id and network parameters string; functionName returns the fixed
 * UpdateNetworkParameters route constant.
 */
package com.r3.enm.admin.api

class UpdateSubzoneNetworkParametersRequestV1(
    val subZoneId: Long,
    val networkParameters: String
) : Request {
    override fun functionName(): String {
        return FUNCTION_NAME
    }

    companion object {
        const val FUNCTION_NAME = "v1/ZoneService:UpdateNetworkParameters"
    }
}
