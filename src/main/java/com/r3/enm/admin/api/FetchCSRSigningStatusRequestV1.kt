/*
 * Asks the signer for a CSR signing request's status by id.
 */
package com.r3.enm.admin.api

class FetchCSRSigningStatusRequestV1(val requestId: String) : Request {
    companion object {
        const val FUNCTION_NAME = "v1/Signer:FetchCSRSigningStatusRequest"
    }

    override fun functionName(): String = FUNCTION_NAME
}
