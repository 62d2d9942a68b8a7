/*
 * Parameterless request naming the Signer service operation that lists certificate signing
 * requests.
 */
package com.r3.enm.admin.api

class GetCertificateSigningRequestsRequestV1 : Request {

    companion object {
        const val FUNCTION_NAME = "v1/Signer:GetCertificateSigningRequests"
    }

    override fun functionName(): String {
        return FUNCTION_NAME
    }
}
