/*
 * Lets callers fetch approved certificate revocation requests without any remote call or token
 * check.
 */
package com.r3.enm.nsrepository.local

import com.r3.enm.model.CertificateRevocationRequest
import com.r3.enm.nsrepository.CertificateRevocationRequestRepository
import com.r3.enm.workflow.api.CrrWorkflow

/**
 * A [CertificateRevocationRequestRepository] that reads approved requests directly from a local [CrrWorkflow].
 */
class LocalCertificateRevocationRequestRepository(private val crrWorkflow: CrrWorkflow) : CertificateRevocationRequestRepository {

    override fun getApprovedRevocationRequests(authenticationToken: String?): Set<CertificateRevocationRequest> {
        // Each approved request is cast, so any other request type throws ClassCastException. The
        // set drops entries that compare equal.
        return crrWorkflow.approvedWorkflowRequests.map { it.request as CertificateRevocationRequest }.toSet()
    }
}
