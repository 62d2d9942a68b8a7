/*
 * Request whose functionName returns its fixed constant; subZoneId is optional and defaults to
 * null when omitted.
 */
package com.r3.enm.admin.api

class GetServicesAddressesRequestV1(val subZoneId: Long? = null) : Request {
    companion object {
        const val FUNCTION_NAME = "v1/ZoneService:GetServicesAddresses"
    }

    override fun functionName(): String = FUNCTION_NAME
}
