/*
 * Request with no fields; functionName always returns its single FUNCTION_NAME constant.
 */
package com.r3.enm.admin.api

class GetSignerConfigAndStatusRequestV1 : Request {
    companion object {
        const val FUNCTION_NAME = "v1/ZoneService:GetSignerConfigAndStatus"
    }

    override fun functionName(): String = FUNCTION_NAME
}
