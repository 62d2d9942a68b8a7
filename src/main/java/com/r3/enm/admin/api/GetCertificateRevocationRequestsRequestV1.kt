/*
 * Parameterless request whose functionName names the Signer service's revocation-request listing
 * operation.
 */
package com.r3.enm.admin.api

class GetCertificateRevocationRequestsRequestV1 : Request {

    companion object {
        const val FUNCTION_NAME = "v1/Signer:GetCertificateRevocationRequests"
    }

    override fun functionName(): String {
        return FUNCTION_NAME
    }
}
