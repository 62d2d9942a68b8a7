package com.r3.enm.admin.api

/**
 * Requests the service to cancel an existing Network Maps Network Parameters update.
 */
class CancelNetworkParametersUpdateRequestV1 : Request {
    companion object {
        /**
         * Identifier returned by functionName(), versioned to match this V1 class.
         */
        const val FUNCTION_NAME = "v1/NetworkMap:CancelNetworkParametersUpdate"
    }

    override fun functionName(): String = FUNCTION_NAME
}
