/*
 * Answers an RPC that lists the signing requests the signing workflow reports as new, each
 * converted to its JSON model. Unlike the revocation listing, the workflow here is required at
 * construction, so there is no not-configured error path.
 */
package com.r3.enm.services.identitymanager.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.GetCertificateSigningRequestsWaitingApprovalRequestV1
import com.r3.enm.admin.api.GetCertificateSigningRequestsWaitingApprovalResponseV1
import com.r3.enm.admin.api.Response
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.model.CertificateSigningRequestJson
import com.r3.enm.model.CertificateSigningRequest
import com.r3.enm.services.identitymanager.workflow.InternalCsrWorkflow

class GetCertificateSigningRequestsWaitingApprovalV1(private val csrWorkflow: InternalCsrWorkflow)
    : RpcUserFunction<GetCertificateSigningRequestsWaitingApprovalRequestV1> {


    override val name = "v1/IdentityManager:GetCertificateSigningRequestsWaitingApproval"

    override val permission = "IM/GetCsrsWaitingApproval"

    override val requestClazz = GetCertificateSigningRequestsWaitingApprovalRequestV1::class.java

    override fun getObj(request: GetCertificateSigningRequestsWaitingApprovalRequestV1) = "global"

    override fun handle(authenticationToken: String,
                        userInfo: UserInfo,
                        request: GetCertificateSigningRequestsWaitingApprovalRequestV1)
            : Response {
        // The order follows the workflow's collection, and an empty collection yields an empty
        // list. Each entry is cast to CertificateSigningRequest, so a single entry of another type
        // raises ClassCastException and fails the whole call.
        val requests = csrWorkflow.newWorkflowRequests.map { CertificateSigningRequestJson.fromCertificateSigningRequest(it.request as CertificateSigningRequest) }

        return GetCertificateSigningRequestsWaitingApprovalResponseV1(requests)
    }
}
