/*
 * Serves an RPC returning every request that the signing workflow has approved, converted to
 * CertificateSigningRequestJson. The workflow is required at construction, so unlike the
 * revocation endpoint there is no not-set-up error path.
 */
package com.r3.enm.services.identitymanager.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.GetApprovedCertificateSigningRequestsRequestV1
import com.r3.enm.admin.api.GetApprovedCertificateSigningRequestsResponseV1
import com.r3.enm.admin.api.Response
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.model.CertificateSigningRequestJson
import com.r3.enm.model.CertificateSigningRequest
import com.r3.enm.services.identitymanager.workflow.InternalCsrWorkflow

class GetApprovedCertificateSigningRequestsV1(
    private val csrWorkflow: InternalCsrWorkflow
) : RpcUserFunction<GetApprovedCertificateSigningRequestsRequestV1> {

    override val name = "v1/IdentityManager:GetApprovedCertificateSigningRequests"
    override val permission = "IM/GetApprovedCsrs"
    override val requestClazz = GetApprovedCertificateSigningRequestsRequestV1::class.java

    override fun getObj(request: GetApprovedCertificateSigningRequestsRequestV1): String {
        return "global"
    }

    override fun handle(
        authenticationToken: String,
        userInfo: UserInfo,
        request: GetApprovedCertificateSigningRequestsRequestV1
    ): Response {
        // There is no pagination: the whole approved collection is converted and returned on each
        // call, so response size grows with the number of approvals.
        val requests = csrWorkflow.approvedWorkflowRequests.map {
            // The cast throws ClassCastException, failing the call, if an approved item holds
            // something other than a CertificateSigningRequest.
            CertificateSigningRequestJson.fromCertificateSigningRequest(it.request as CertificateSigningRequest)
        }

        return GetApprovedCertificateSigningRequestsResponseV1(requests)
    }
}
