/*
 * Request with no fields; every instance reports the same FUNCTION_NAME through functionName.
 */
package com.r3.enm.admin.api

class GetZoneMaterialRequestV1 : Request {
    companion object {
        const val FUNCTION_NAME = "v1/Signer:GetZoneMaterial"
    }

    override fun functionName(): String {
        return FUNCTION_NAME
    }
}
