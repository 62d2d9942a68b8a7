package com.r3.enm.nspersistence

import com.r3.enm.model.Request
import com.r3.enm.workflow.api.RequestStatus
import com.r3.enm.workflow.api.WorkflowRequest

/**
 * The workflow status of each stored request, keyed by the request id.
 */
interface WorkflowStorage<R : Request> {
    /**
     * Starts the workflow of the stored request [requestId] in status NEW.
     */
    fun createRequest(requestId: String, submissionToken: String? = null)

    fun getRequest(requestId: String): WorkflowRequest<R>?

    fun getRequestsByStatus(status: RequestStatus): Set<WorkflowRequest<R>>

    /**
     * An unknown id does nothing.
     */
    fun changeRequestStatus(requestId: String, status: RequestStatus)

    /**
     * An unknown id does nothing.
     */
    fun removeRequest(requestId: String)
}
