/*
 * Parameterless request naming the ZoneService operation for identity manager configuration alone,
 * without status.
 */
package com.r3.enm.admin.api

class GetIdentityManagerConfigRequestV1: Request {

    companion object {
        const val FUNCTION_NAME = "v1/ZoneService:GetIdentityManagerConfig"
    }

    override fun functionName(): String {
        return FUNCTION_NAME
    }
}
