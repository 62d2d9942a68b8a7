/*
 * Request carrying a non-null list of request ids; functionName returns the FUNCTION_NAME constant
 * for every instance.
 */
package com.r3.enm.admin.api

class SignCertificateSigningRequestsRequestV1 (
        val requestIds: List<String>
) : Request {
    companion object {
        const val FUNCTION_NAME = "v1/Signer:SignCertificateRevocationRequests"
    }

    override fun functionName(): String {
        return FUNCTION_NAME
    }
}
