package com.r3.enm.admin.api

/**
 * Asks the Identity Manager for its approval plugins.
 */
class GetApprovalPluginsRequestV1() : Request {
    companion object {
        const val FUNCTION_NAME = "v1/IdentityManager:GetApprovalPlugins"
    }

    override fun functionName(): String {
        return FUNCTION_NAME
    }
}
