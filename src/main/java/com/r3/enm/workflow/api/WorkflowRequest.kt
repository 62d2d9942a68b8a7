package com.r3.enm.workflow.api

import com.r3.enm.model.Request

/**
 * A workflow request is a record that contains a generic requests data as well as the current status and
 * rejection data if the status is set to [RequestStatus.REJECTED].
 *
 * @param request The request that needs to be processed.
 * @property status The current [RequestStatus] of the request.
 * @property modifiedBy If the status is modified, who modified it. Otherwise, this property is null.
 * @property rejectionData If [status] is rejected then store the reason for rejection and an optional
 *                         extra remark. Otherwise, this property is null.
 */
data class WorkflowRequest<R : Request>(
        val request: R,
        val status: RequestStatus,
        val modifiedBy: String?=null,
        val rejectionData: RejectionData? = null
)
