package com.r3.enm.admin.api

/**
 * This requests a page of Certificate Signing Requests (CSRs).
 */
class GetAllCertificateSigningRequestsRequestV1(val pageSize: Int, val pageNumber: Int) : Request {
    /**
     * Same paging fields as the revocation request; neither is validated here.
     */
    companion object {
        const val FUNCTION_NAME = "v1/IdentityManager:GetAllCertificateSigningRequests"
    }

    override fun functionName(): String = FUNCTION_NAME
}
