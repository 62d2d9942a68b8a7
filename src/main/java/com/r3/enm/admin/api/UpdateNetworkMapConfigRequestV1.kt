/*
 * Request that pairs a subzone id with network map config text. functionName returns the constant
 * FUNCTION_NAME for every instance.
 */
package com.r3.enm.admin.api

class UpdateNetworkMapConfigRequestV1(
        val subZoneId: Long,
        val networkMapConfig: String
) : Request {
    override fun functionName(): String {
        return FUNCTION_NAME
    }

    companion object {
        const val FUNCTION_NAME = "v1/ZoneService:UpdateNetworkMapConfig"
    }
}
