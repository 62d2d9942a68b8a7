/*
 * Parameterless request naming the ZoneService operation that returns identity manager
 * configuration together with its status.
 */
package com.r3.enm.admin.api

class GetIdentityManagerConfigAndStatusRequestV1: Request {

    companion object {
        const val FUNCTION_NAME = "v1/ZoneService:GetIdentityManagerConfigAndStatus"
    }

    override fun functionName(): String {
        return FUNCTION_NAME
    }
}
