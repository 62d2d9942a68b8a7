package com.r3.enm.admin.api

/**
 * Asks for the certificate signing requests approved and waiting to be signed.
 */
class GetApprovedCertificateSigningRequestsRequestV1() : Request {
    companion object {
        const val FUNCTION_NAME = "v1/IdentityManager:GetApprovedCertificateSigningRequests"
    }

    override fun functionName(): String {
        return FUNCTION_NAME
    }
}
