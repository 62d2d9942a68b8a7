/*
 * Parameterless request naming the IdentityManager operation that lists revocation requests still
 * awaiting approval.
 */
package com.r3.enm.admin.api

class GetCertificateRevocationRequestsWaitingApprovalRequestV1: Request {

    companion object {
        const val FUNCTION_NAME = "v1/IdentityManager:GetCertificateRevocationRequestsWaitingApproval"
    }

    override fun functionName(): String {
        return FUNCTION_NAME
    }
}
