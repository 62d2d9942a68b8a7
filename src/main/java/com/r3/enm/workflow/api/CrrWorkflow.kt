package com.r3.enm.workflow.api

import com.r3.enm.model.CertificateRevocationRequest
import com.r3.enm.model.CertificateRevocationRequestSubmission

/**
 * This interface represents a specific workflow for Certificate Revocation Request.
 */
interface CrrWorkflow : Workflow<CertificateRevocationRequestSubmission, CertificateRevocationRequest> {
    /**
     * Marks the underlying request as done. No more modification is available after this operation.
     *
     * @param requestId ID of the request
     * @param signedBy name of the signer
     */
    fun markAsDone(requestId: String, signedBy: String)
}
