/*
 * Request carrying a nullable jwt; functionName returns the fixed GetUserPermissions route
 * constant.
 */
package com.r3.enm.admin.api

class UserPermissionsRequestV1(val jwt: String?) : Request {
    override fun functionName(): String {
        return FUNCTION_NAME
    }
    companion object {
        const val FUNCTION_NAME = "v1/Auth:GetUserPermissions"
    }
}
