/*
 * Request that needs a non-null subZoneId, unlike GetServicesAddressesRequestV1, where the id is
 * optional.
 */
package com.r3.enm.admin.api

class GetSubzoneLabelDataRequestV1(val subZoneId: Long) : Request {
    companion object {
        const val FUNCTION_NAME = "v1/ZoneService:GetSubzoneLabelData"
    }

    override fun functionName(): String = FUNCTION_NAME
}
