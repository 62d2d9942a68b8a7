/*
 * Manages certificate revocation requests across two stores. The revocation request store holds
 * request data and timestamps, while the workflow store tracks each request's status.
 * createRequest saves to the request store first and uses the ID it returns to register a workflow
 * entry. Lookups prefer the plugin's status, combined with data from the request store, and fall
 * back to the workflow store when the plugin has no record. The status listings read the workflow
 * store directly.
 */
package com.r3.enm.services.identitymanager.workflow

import com.r3.enm.logging.LoggingContext
import com.r3.enm.model.CertificateRevocationRequest
import com.r3.enm.model.CertificateRevocationRequestSubmission
import com.r3.enm.nspersistence.CertificateRevocationRequestStorage
import com.r3.enm.nspersistence.WorkflowStorage
import com.r3.enm.workflow.api.CrrWorkflow
import com.r3.enm.workflow.api.RequestStatus
import com.r3.enm.workflow.api.WorkflowPlugin
import com.r3.enm.workflow.api.WorkflowRequest

import java.time.Instant

class InternalCrrWorkflow(
        private val workflowStorage: WorkflowStorage<CertificateRevocationRequest>,
        private val crrStorage: CertificateRevocationRequestStorage,
        private val plugin: WorkflowPlugin<CertificateRevocationRequest>,
        override val ctx: LoggingContext)
    : WorkflowProcessor<CertificateRevocationRequest>(workflowStorage, plugin, ctx), CrrWorkflow {

    /**
     * Records the approval time in the request store only; this method does not change the
     * workflow status.
     */
    override fun actionOnApprove(requestId: String) {
        val now = Instant.now()
        opsLogger.info("Updating approved at timestamp for $requestId to $now")
        crrStorage.setRequestApprovedTimestamp(requestId, now)
    }

    override fun createRequest(request: CertificateRevocationRequestSubmission): String {
        val requestId = crrStorage.saveRequest(request)
        // Creates a workflow entry only when none exists for this ID, so an ID that is already
        // tracked keeps its existing workflow record.
        if (workflowStorage.getRequest(requestId) == null) {
            workflowStorage.createRequest(requestId)
        }
        return requestId
    }

    override fun getWorkflowRequest(requestId: String): WorkflowRequest<CertificateRevocationRequest>? {
        val pluginRequest = plugin.getRequest(requestId)
        var workflowRequest: WorkflowRequest<CertificateRevocationRequest>? = null
        if (pluginRequest == null) {
            // Fall back to the workflow storage when the plugin doesn't know the request
            workflowRequest = workflowStorage.getRequest(requestId)
        } else {
            // If the plugin knows a request that the request store lacks, the error is logged and
            // null is returned instead of the exception propagating.
            try {
                val request = crrStorage.getRequest(requestId)
                        ?: throw IllegalStateException("Request with ID=$requestId does not exist in the CRR database, however it exists in the workflow plugin")
                // When the plugin gives no modifiedBy, "Unknown" is reported.
                workflowRequest = WorkflowRequest(request, pluginRequest.status,
                        pluginRequest.modifiedBy ?: "Unknown", pluginRequest.rejectionData)
            } catch (e: IllegalStateException) {
                opsLogger.error(e.message)
            }
        }
        return workflowRequest
    }

    override val newWorkflowRequests: Collection<WorkflowRequest<CertificateRevocationRequest>> get() {
        return workflowStorage.getRequestsByStatus(RequestStatus.NEW)
    }

    override val approvedWorkflowRequests: Collection<WorkflowRequest<CertificateRevocationRequest>> get() {
        return workflowStorage.getRequestsByStatus(RequestStatus.APPROVED)
    }

    override val doneWorkflowRequests: Collection<WorkflowRequest<CertificateRevocationRequest>> get() {
        return workflowStorage.getRequestsByStatus(RequestStatus.DONE)
    }

    /**
     * Sets the signed timestamp before moving the status to DONE; signedBy is not stored by this
     * method.
     */
    override fun markAsDone(requestId: String, signedBy: String) {
        val instant = Instant.now()
        crrStorage.setRequestSignedTimestamp(requestId, instant)
        workflowStorage.changeRequestStatus(requestId, RequestStatus.DONE)
    }

}
