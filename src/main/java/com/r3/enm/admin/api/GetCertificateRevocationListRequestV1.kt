/*
 * Request carrying an optional issuer name; functionName reports the IdentityManager
 * revocation-list operation it targets.
 */
package com.r3.enm.admin.api

class GetCertificateRevocationListRequestV1(
    val issuer: String?
) : Request {

    companion object {
        const val FUNCTION_NAME = "v1/IdentityManager:GetCertificateRevocationList"
    }

    override fun functionName(): String {
        return FUNCTION_NAME
    }
}
