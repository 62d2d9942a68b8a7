/*
 * Request that carries a CSR request id string, a CRLReason and a reporter string. functionName
 * returns the constant FUNCTION_NAME, so every instance reports the same function string.
 */
package com.r3.enm.admin.api

import java.security.cert.CRLReason

class SubmitCertificateRevocationRequestWithRequestIdRequestV1(
        val csrRequestId: String,
        val reason: CRLReason,
        val reporter: String
) : Request {
    override fun functionName(): String {
        return FUNCTION_NAME
    }

    companion object {
        const val FUNCTION_NAME = "v1/IdentityManager:SubmitCertificateRevocationRequestWithRequestId"
    }
}
