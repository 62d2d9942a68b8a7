/*
 * Serves an admin RPC call that lists every certificate revocation request along with its status,
 * one page at a time. Signed requests from storage are reported as IN_CRL. Approved and new
 * workflow requests are reported as APPROVED and WAITING_FOR_APPROVAL. The three groups are joined
 * in that order, and then a zero-based page is cut from the combined list. Without a workflow, the
 * call returns an empty list.
 */
package com.r3.enm.services.identitymanager.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.GetAllCertificateRevocationRequestsRequestV1
import com.r3.enm.admin.api.GetAllCertificateRevocationRequestsResponseV1
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.model.CRLStatus
import com.r3.enm.admin.api.model.CertificateRevocationRequestWithStatusJson
import com.r3.enm.logging.LoggingContext
import com.r3.enm.model.CertificateRevocationRequest
import com.r3.enm.nspersistence.CertificateRevocationRequestStorage
import com.r3.enm.workflow.api.CrrWorkflow

class GetAllCertificateRevocationRequestsV1(
        private val crrStorage: CertificateRevocationRequestStorage,
        private val crrWorkflow: CrrWorkflow?,
        private val ctx: LoggingContext)
    : RpcUserFunction<GetAllCertificateRevocationRequestsRequestV1> {

    override val name: String
        get() = "v1/IdentityManager:GetAllCertificateRevocationRequests"
    override val permission: String
        get() = "IM/GetAllCrrs"
    override val requestClazz: Class<GetAllCertificateRevocationRequestsRequestV1>
        get() = GetAllCertificateRevocationRequestsRequestV1::class.java

    /**
     * Returns the same constant for every request, whatever its content.
     */
    override fun getObj(request: GetAllCertificateRevocationRequestsRequestV1): String {
        return "global"
    }

    /**
     * If there is no workflow, the call logs an error and returns an empty list, even though
     * storage alone could supply the signed requests.
     */
    override fun handle(authenticationToken: String, userInfo: UserInfo, request: GetAllCertificateRevocationRequestsRequestV1): GetAllCertificateRevocationRequestsResponseV1 {
        if (crrWorkflow == null) {
            ctx.ops.error { "CrrWorkflow is not present, cannot query CRR requests, returning empty list." }
            return GetAllCertificateRevocationRequestsResponseV1(listOf())
        }
        // Storage may return null, and orEmpty turns that into an empty list. Only requests that
        // have a signing timestamp count as already in the CRL.
        val signedRequests = crrStorage.requests
                ?.filter { it.timestamps.signedAt != null }
                ?.map {
                    CertificateRevocationRequestWithStatusJson.fromCertificateRevocationRequest(it, CRLStatus.IN_CRL)
                }.orEmpty()
        val approvedRequests: List<CertificateRevocationRequestWithStatusJson> = crrWorkflow.approvedWorkflowRequests
                .map { CertificateRevocationRequestWithStatusJson.fromCertificateRevocationRequest(it.request, CRLStatus.APPROVED) }
        val newRequests: List<CertificateRevocationRequestWithStatusJson> = crrWorkflow.newWorkflowRequests
                .map { CertificateRevocationRequestWithStatusJson.fromCertificateRevocationRequest(it.request, CRLStatus.WAITING_FOR_APPROVAL) }

        // The fixed order (signed, approved, new) decides which items land on which page.
        val allRequests = signedRequests + approvedRequests + newRequests
        return GetAllCertificateRevocationRequestsResponseV1(paginatedList(allRequests, request.pageSize, request.pageNumber))
    }

    /**
     * Pages are zero-based. With 25 items and pageSize 10, page 2 starts at 20 and returns items
     * 20 to 24, while page 3 starts at 30, which is past the end, so it returns an empty list and
     * logs an error.
     */
    private fun paginatedList(requests: List<CertificateRevocationRequestWithStatusJson>, pageSize: Int, pageNumber: Int): List<CertificateRevocationRequestWithStatusJson> {
        val startingIndex = pageSize * pageNumber
        // An empty list always gives an empty page, because a start of 0 is not below a size of 0.
        return if ((pageSize < 0) || (pageNumber < 0) || startingIndex >= requests.size) {
            ctx.ops.error { "Page size or page number is out of bounds. Returning empty list." }
            listOf()
        } else {
            // minOf shortens the last page. A pageSize of 0 on a non-empty list gives an empty
            // page without logging.
            requests.subList(startingIndex, minOf(startingIndex + pageSize, requests.size))
        }
    }
}
