/*
 * Asks the signer for a network map signing request's status within one subzone.
 */
package com.r3.enm.admin.api

class FetchNetworkMapSigningStatusRequestV1(val requestId: String, val subZoneId: Long) : Request {
    companion object {
        const val FUNCTION_NAME = "v1/Signer:FetchNetworkMapSigningStatusRequest"
    }

    override fun functionName(): String = FUNCTION_NAME
}
