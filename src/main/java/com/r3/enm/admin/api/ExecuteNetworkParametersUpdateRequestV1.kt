package com.r3.enm.admin.api

/**
 * Requests the service to execute a previously advertised Network Maps Network Parameter update.
 */
class ExecuteNetworkParametersUpdateRequestV1 : Request {
    companion object {
        /**
         * Returned by functionName(); keep the v1 prefix in step with V1.
         */
        const val FUNCTION_NAME = "v1/NetworkMap:ExecuteNetworkParametersUpdate"
    }

    override fun functionName(): String = FUNCTION_NAME
}
