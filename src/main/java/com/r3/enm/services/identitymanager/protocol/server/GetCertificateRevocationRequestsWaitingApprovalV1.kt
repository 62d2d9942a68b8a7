/*
 * Answers an RPC that lists the revocation requests the revocation workflow reports as new,
 * converting each to its JSON model for the response. The workflow is optional at construction,
 * and when it is absent the call fails instead of returning an empty list.
 */
package com.r3.enm.services.identitymanager.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.GetCertificateRevocationRequestsWaitingApprovalRequestV1
import com.r3.enm.admin.api.GetCertificateRevocationRequestsWaitingApprovalResponseV1
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.Response
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.admin.api.model.CertificateRevocationRequestJson
import com.r3.enm.model.CertificateRevocationRequest
import com.r3.enm.services.identitymanager.workflow.InternalCrrWorkflow

class GetCertificateRevocationRequestsWaitingApprovalV1(private val crrWorkflow: InternalCrrWorkflow?)
    : RpcUserFunction<GetCertificateRevocationRequestsWaitingApprovalRequestV1> {

    override val name = "v1/IdentityManager:GetCertificateRevocationRequestsWaitingApproval"

    override val permission = "IM/GetCrrsWaitingApproval"

    override val requestClazz = GetCertificateRevocationRequestsWaitingApprovalRequestV1::class.java

    override fun getObj(request: GetCertificateRevocationRequestsWaitingApprovalRequestV1) = "global"

    override fun handle(authenticationToken: String,
                        userInfo: UserInfo,
                        request: GetCertificateRevocationRequestsWaitingApprovalRequestV1)
            : Response {
        // Both a null workflow and a null request collection reach the throw, which is reported as
        // GENERAL_ERROR. Each entry's request is cast to CertificateRevocationRequest, so an entry
        // of any other type raises ClassCastException instead of being skipped.
        val requests = crrWorkflow?.newWorkflowRequests?.map { CertificateRevocationRequestJson.fromCertificateRevocationRequest(it.request as CertificateRevocationRequest) }
                ?: throw RPCContentException("Revocation workflow is not set up", AdminRpcErrors.GENERAL_ERROR)

        return GetCertificateRevocationRequestsWaitingApprovalResponseV1(requests)
    }
}
