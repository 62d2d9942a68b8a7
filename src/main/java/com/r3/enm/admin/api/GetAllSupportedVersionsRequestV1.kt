package com.r3.enm.admin.api

/**
 * Asks a service which versions of its admin API it supports.
 */
class GetAllSupportedVersionsRequestV1() : Request {
    companion object {
        const val FUNCTION_NAME = "v1/Common:GetAllSupportedVersions"
    }

    override fun functionName(): String {
        return FUNCTION_NAME
    }
}
