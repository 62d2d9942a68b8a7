/*
 * Shared base for both workflow rows: toWorkflowRequest pairs the converted stored request with
 * the row's status, and copyWithStatus changes the status without the caller knowing the concrete
 * entity.
 */
package com.r3.enm.nspersistence.doorman

import com.r3.enm.model.Request
import com.r3.enm.workflow.api.RequestStatus
import com.r3.enm.workflow.api.WorkflowRequest
import java.io.Serializable

abstract class WorkflowRequestEntity<R: Request>: Serializable {
    abstract val status: RequestStatus
    abstract val request: RequestEntity<R>
    fun toWorkflowRequest(): WorkflowRequest<R> {
        return WorkflowRequest(request.toRequest(), status)
    }
    abstract fun copyWithStatus(status: RequestStatus): WorkflowRequestEntity<R>
}
