/*
 * Request that carries the identity manager config as one String. functionName returns the
 * constant FUNCTION_NAME.
 */
package com.r3.enm.admin.api

class UpdateIdentityManagerConfigRequestV1(
        val identityManagerConfig: String
) : Request {

    override fun functionName(): String {
        return FUNCTION_NAME
    }

    companion object {
        const val FUNCTION_NAME = "v1/ZoneService:UpdateIdentityManagerConfig"
    }
}
