/*
 * Asks the signer for a CRL signing request's status by id.
 */
package com.r3.enm.admin.api

class FetchCRLSigningStatusRequestV1(val requestId: String) : Request {
    companion object {
        const val FUNCTION_NAME = "v1/Signer:FetchCRLSigningStatusRequest"
    }

    override fun functionName(): String = FUNCTION_NAME
}
