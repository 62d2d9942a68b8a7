package com.r3.enm.admin.api

/**
 * Asks for the certificate path issued to a legal name.
 */
class GetCertificatePathRequestV1(val legalEntityName: String) : Request {
    companion object {
        const val FUNCTION_NAME = "v1/IdentityManager:GetCertificatePath"
    }

    override fun functionName(): String {
        return FUNCTION_NAME
    }
}
