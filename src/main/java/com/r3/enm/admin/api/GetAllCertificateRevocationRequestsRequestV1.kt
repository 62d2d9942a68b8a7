package com.r3.enm.admin.api

/**
 * This requests a page of Certificate Revocation Requests (CRRs).
 * The properties and format of each request are defined by [CertificateRevocationRequestWithStatusJson].
 */
class GetAllCertificateRevocationRequestsRequestV1(val pageSize: Int, val pageNumber: Int) : Request {
    /**
     * pageSize and pageNumber are passed through unchecked; no range is enforced here.
     */
    companion object {
        const val FUNCTION_NAME = "v1/IdentityManager:GetAllCertificateRevocationRequests"
    }

    override fun functionName(): String = FUNCTION_NAME
}
