/*
 * Request that pairs a subzone id with a network parameters hash string. functionName returns the
 * fixed FUNCTION_NAME for every instance.
 */
package com.r3.enm.admin.api

class SignNetworkParametersRequestV1(
        val subZoneId: Long,
        val networkParametersHash: String
) : Request {

    override fun functionName(): String {
        return FUNCTION_NAME
    }

    companion object {
        const val FUNCTION_NAME = "v1/Signer:SignNetworkParameters"
    }
}
