/*
 * Parameterless revocation-list request, routed under Signer rather than IdentityManager like the
 * issuer variant.
 */
package com.r3.enm.admin.api

class GetCurrentCertificateRevocationListRequestV1 : Request {

    companion object {
        const val FUNCTION_NAME = "v1/Signer:GetCertificateRevocationList"
    }

    override fun functionName(): String {
        return FUNCTION_NAME
    }
}
