package com.r3.enm.admin.api

/**
 * Asks for the revocation requests approved and waiting to be signed into a CRL.
 */
class GetApprovedCertificateRevocationRequestsRequestV1() : Request {
    companion object {
        const val FUNCTION_NAME = "v1/IdentityManager:GetApprovedCertificateRevocationRequests"
    }

    override fun functionName(): String {
        return FUNCTION_NAME
    }
}
