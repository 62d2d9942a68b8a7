/*
 * Serves signing-request reads and completions straight from a CsrWorkflow. The authentication
 * token is ignored throughout.
 */
package com.r3.enm.nsrepository.local

import com.r3.enm.model.CertificateSigningRequest
import com.r3.enm.nsrepository.CertificateSigningRequestRepository
import com.r3.enm.workflow.api.CsrWorkflow
import java.security.cert.CertPath

/**
 * A [CertificateSigningRequestRepository] that works directly against a local [CsrWorkflow].
 */
class LocalCertificateSigningRequestRepository(private val csrWorkflow: CsrWorkflow) : CertificateSigningRequestRepository {

    override fun retrieveApprovedRequests(authenticationToken: String?): Set<CertificateSigningRequest> {
        // The cast throws ClassCastException if an approved request is not a
        // CertificateSigningRequest.
        return csrWorkflow.approvedWorkflowRequests.map { it.request as CertificateSigningRequest }.toSet()
    }

    override fun putCertificatePath(requestId: String, certPath: CertPath, signedBy: String, authenticationToken: String?) {
        // Completing a request hands its id, issued path and signer to the workflow in one call.
        csrWorkflow.markAsDone(requestId, certPath, signedBy)
    }

    /**
     * Nothing is held here that needs closing.
     */
    override fun close() {}
}
