/*
 * Serves an RPC listing the revocation requests that the revocation workflow has approved,
 * converted to CertificateRevocationRequestJson. The workflow is optional at construction. When it
 * is absent, handle throws an RPCContentException with GENERAL_ERROR rather than returning an
 * empty list.
 */
package com.r3.enm.services.identitymanager.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.GetApprovedCertificateRevocationRequestsRequestV1
import com.r3.enm.admin.api.GetApprovedCertificateRevocationRequestsResponseV1
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.Response
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.admin.api.model.CertificateRevocationRequestJson
import com.r3.enm.model.CertificateRevocationRequest
import com.r3.enm.services.identitymanager.workflow.InternalCrrWorkflow

/**
 * An RPC endpoint to get approved certificate revocation requests.
 *
 * [crrWorkflow] - an instance of revocation workflow, provider of the certificate revocation requests to provide
 */
class GetApprovedCertificateRevocationRequestsV1(
    private val crrWorkflow: InternalCrrWorkflow?
) : RpcUserFunction<GetApprovedCertificateRevocationRequestsRequestV1> {

    override val name = "v1/IdentityManager:GetApprovedCertificateRevocationRequests"
    override val permission = "IM/GetApprovedCrrs"
    override val requestClazz = GetApprovedCertificateRevocationRequestsRequestV1::class.java

    override fun getObj(request: GetApprovedCertificateRevocationRequestsRequestV1): String {
        return "global"
    }

    override fun handle(
        authenticationToken: String,
        userInfo: UserInfo,
        request: GetApprovedCertificateRevocationRequestsRequestV1
    ): Response {
        // A missing workflow makes this safe-call chain null, and the elvis turns that into the
        // exception. An empty approved collection still produces an empty list, not an error.
        val requests =
            crrWorkflow?.approvedWorkflowRequests?.map {
                // Each approved item's request is cast to CertificateRevocationRequest. An item
                // holding another type throws ClassCastException and fails the whole call.
                CertificateRevocationRequestJson.fromCertificateRevocationRequest(it.request as CertificateRevocationRequest)
            }
                ?: throw RPCContentException("Revocation workflow is not set up", AdminRpcErrors.GENERAL_ERROR)

        return GetApprovedCertificateRevocationRequestsResponseV1(requests)
    }
}
