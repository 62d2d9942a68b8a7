package com.r3.enm.admin.api

/**
 * Requests the service to advertise a network parameters update.
 */
class AdvertiseNetworkParametersUpdateRequestV1 : Request {
    companion object {
        /**
         * Returned by functionName(); the v1 prefix matches this class's V1 suffix.
         */
        const val FUNCTION_NAME = "v1/NetworkMap:AdvertiseNetworkParametersUpdate"
    }

    override fun functionName(): String = FUNCTION_NAME
}
