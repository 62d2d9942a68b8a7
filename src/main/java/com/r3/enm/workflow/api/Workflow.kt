package com.r3.enm.workflow.api

import com.r3.enm.model.Request

/**
 * This interface represents a workflow for requests managed by ENM.
 *
 * @param S the submission POJO of the request
 * @param R the request representing the submission
 *
 */
interface Workflow<in S, R : Request> {
    /**
     * Creates a request using the provided submission.
     *
     * @param request the submission POJO
     * @return the ID of the new request
     */
    fun createRequest(request: S): String

    /**
     * Returns a workflow request based on the given request ID, null if not found.
     *
     * @param requestId ID of the workflow request
     * @return a workflow request based on the given request ID, null if not found
     */
    fun getWorkflowRequest(requestId: String): WorkflowRequest<R>?

    /**
     * Returns a collection of approved workflow requests.
     * @return a collection of approved workflow requests.
     */
    val approvedWorkflowRequests: Collection<WorkflowRequest<R>>

    /**
     * Returns a collection of done workflow requests.
     * @return a collection of done workflow requests.
     */
    val doneWorkflowRequests: Collection<WorkflowRequest<R>>

    /**
     * Returns a collection of new workflow requests.
     * @return a collection of new workflow requests.
     */
    val newWorkflowRequests: Collection<WorkflowRequest<R>>
}
