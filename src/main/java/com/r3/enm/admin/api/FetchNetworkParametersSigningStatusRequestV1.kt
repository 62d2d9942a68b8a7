/*
 * Asks the signer for a network parameters signing request's status within one subzone.
 */
package com.r3.enm.admin.api

class FetchNetworkParametersSigningStatusRequestV1(val requestId: String, val subZoneId: Long) : Request {
    companion object {
        const val FUNCTION_NAME = "v1/Signer:FetchNetworkParametersSigningStatusRequest"
    }

    override fun functionName(): String = FUNCTION_NAME
}
