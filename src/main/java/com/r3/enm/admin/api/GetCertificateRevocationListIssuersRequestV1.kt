package com.r3.enm.admin.api

/**
 * Asks for the issuers the Identity Manager holds CRLs for.
 */
class GetCertificateRevocationListIssuersRequestV1() : Request {
    companion object {
        const val FUNCTION_NAME = "v1/IdentityManager:GetCertificateRevocationListIssuers"
    }

    override fun functionName(): String {
        return FUNCTION_NAME
    }
}
