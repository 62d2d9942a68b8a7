/*
 * Request with no fields; functionName always returns the GetUserIdentity route constant.
 */
package com.r3.enm.admin.api

class UserIdentityRequestV1 : Request {
    override fun functionName(): String {
        return FUNCTION_NAME
    }
    companion object {
        const val FUNCTION_NAME = "v1/Auth:GetUserIdentity"
    }
}
