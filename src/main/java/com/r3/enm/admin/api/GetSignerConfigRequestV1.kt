/*
 * Request with no fields whose functionName returns its FUNCTION_NAME constant string.
 */
package com.r3.enm.admin.api

class GetSignerConfigRequestV1 : Request {
    companion object {
        const val FUNCTION_NAME = "v1/ZoneService:GetSignerConfig"
    }

    override fun functionName(): String = FUNCTION_NAME
}
