/*
 * Parameterless request naming the IdentityManager operation that lists signing requests still
 * awaiting approval.
 */
package com.r3.enm.admin.api

class GetCertificateSigningRequestsWaitingApprovalRequestV1 : Request {

    companion object {
        const val FUNCTION_NAME = "v1/IdentityManager:GetCertificateSigningRequestsWaitingApproval"
    }

    override fun functionName(): String {
        return FUNCTION_NAME
    }
}
