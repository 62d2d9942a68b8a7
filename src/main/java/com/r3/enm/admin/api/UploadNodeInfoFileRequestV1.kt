/*
 * Data class request holding one encoded node info file string; functionName returns a fixed route
 * constant.
 */
package com.r3.enm.admin.api

data class UploadNodeInfoFileRequestV1(
    val encodedNodeInfoFile: String,
) : Request {
    override fun functionName(): String {
        return FUNCTION_NAME
    }
    companion object {
        const val FUNCTION_NAME = "v1/NetworkMap:UploadNodeInfoFile"
    }
}
