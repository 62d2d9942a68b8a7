/*
 * Serves an RPC that lists certificate signing requests from three sources, each tagged with a
 * status, and returns one page of them. handle takes signed requests from storage and approved and
 * waiting requests from the workflow. It joins them in that order and hands the result to
 * paginatedList, which cuts a page using a zero-based page number.
 */
package com.r3.enm.services.identitymanager.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.GetAllCertificateSigningRequestsRequestV1
import com.r3.enm.admin.api.GetAllCertificateSigningRequestsResponseV1
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.model.CSRStatus
import com.r3.enm.admin.api.model.CertificateSigningRequestWithStatusJson
import com.r3.enm.logging.LoggingContext
import com.r3.enm.model.CertificateSigningRequest
import com.r3.enm.nspersistence.CertificateSigningRequestStorage
import com.r3.enm.services.identitymanager.workflow.InternalCsrWorkflow

class GetAllCertificateSigningRequestsV1(
    private val csrWorkflow: InternalCsrWorkflow,
    private val csrStorage: CertificateSigningRequestStorage,
    private val ctx: LoggingContext
) : RpcUserFunction<GetAllCertificateSigningRequestsRequestV1> {

    override val name = "v1/IdentityManager:GetAllCertificateSigningRequests"
    override val permission = "IM/GetAllCsrs"
    override val requestClazz = GetAllCertificateSigningRequestsRequestV1::class.java

    override fun getObj(request: GetAllCertificateSigningRequestsRequestV1): String {
        return "global"
    }

    override fun handle(
        authenticationToken: String,
        userInfo: UserInfo,
        request: GetAllCertificateSigningRequestsRequestV1
    ): GetAllCertificateSigningRequestsResponseV1 {
        // Get all signed CSRs from storage
        val signedRequests = csrStorage.requests?.filter {
            // Only stored requests that already carry certificate data count as signed. If storage
            // returns null for requests, orEmpty yields an empty list.
            it.certData != null
        }?.map {
            CertificateSigningRequestWithStatusJson.fromCertificateSigningRequest(
                it, CSRStatus.SIGNED
            )
        }.orEmpty()

        // Get all approved CSRs
        val approvedRequests = csrWorkflow.approvedWorkflowRequests.map {
            CertificateSigningRequestWithStatusJson.fromCertificateSigningRequest(
                it.request, CSRStatus.APPROVED
            )
        }
        // Get all new CSRs waiting for approval
        val newRequests = csrWorkflow.newWorkflowRequests.map {
            CertificateSigningRequestWithStatusJson.fromCertificateSigningRequest(
                it.request, CSRStatus.WAITING_FOR_APPROVAL
            )
        }
        // Combine all the requests and return only *pageSize* entries based on the *pageNumber*.
        val allRequests = (signedRequests + approvedRequests + newRequests)
        // Pages are cut from this joined list, so page boundaries shift whenever any of the three
        // sources gains or loses entries between calls.
        return GetAllCertificateSigningRequestsResponseV1(paginatedList(allRequests, request.pageSize, request.pageNumber))
    }

    private fun paginatedList(
        requests: List<CertificateSigningRequestWithStatusJson>,
        pageSize: Int,
        pageNumber: Int
    ) : List<CertificateSigningRequestWithStatusJson> {
        // Page numbers start at zero: pageSize 10 and pageNumber 2 give startingIndex 20.
        val startingIndex = pageSize * pageNumber
        // An empty joined list takes this branch for every page, including page 0, so it also logs
        // the error.
        return if (pageSize < 0 || pageNumber < 0 || startingIndex >= requests.size) {
            ctx.ops.error { "Page size or page number is out of bounds. Returning empty list." }
            emptyList()
        } else {
            // The last page is clamped: with 25 entries, startingIndex 20 and pageSize 10, toIndex
            // is min(30, 25) = 25, giving 5 items.
            val toIndex = minOf (startingIndex + pageSize, requests.size)
            requests.subList(startingIndex, toIndex)
        }
    }
}
