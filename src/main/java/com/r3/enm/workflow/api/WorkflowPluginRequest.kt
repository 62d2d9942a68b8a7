package com.r3.enm.workflow.api

import net.corda.core.identity.CordaX500Name

/**
 * Represents a request within the underlying storage of a plugin.
 *
 * @property requestId A unique ID that is used to reference the request within ENM.
 * @property status One of four statuses: [RequestStatus].
 * @property modifiedBy If the status is modified, who modified it. Otherwise, this property is null
 * @property rejectionData If [status] is rejected then store the reason for rejection with an optional
 *                         extra remark. Otherwise, this property is null
 * @property legalName An X.500 legal name associated with the request.
 */
data class WorkflowPluginRequest(
        val requestId: String,
        val status: RequestStatus,
        val modifiedBy: String?=null,
        val rejectionData: RejectionData? = null,
        val legalName: CordaX500Name? = null
)
