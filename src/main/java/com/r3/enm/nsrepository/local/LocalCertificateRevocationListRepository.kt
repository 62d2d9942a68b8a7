/*
 * Backs the revocation-list repository with a local storage and CrrWorkflow. Reads always use the
 * issuer fixed at construction. Saving stores the list and then closes the matching revocation
 * requests.
 */
package com.r3.enm.nsrepository.local

import com.r3.enm.nspersistence.CertificateRevocationListStorage
import com.r3.enm.nsrepository.CertificateRevocationListRepository
import com.r3.enm.workflow.api.CrrWorkflow
import java.security.cert.X509CRL
import java.time.Instant

class LocalCertificateRevocationListRepository(
        private val storage: CertificateRevocationListStorage,
        private val workflow: CrrWorkflow,
        private val identityManagerIssuer: String) : CertificateRevocationListRepository {

    /**
     * The authentication token is ignored, and only the list stored under identityManagerIssuer is
     * returned.
     */
    override fun getCertificateRevocationList(authenticationToken: String?): X509CRL? {
        return storage.getCertificateRevocationList(identityManagerIssuer)
    }

    override fun saveCertificateRevocationList(crl: X509CRL, issuer: String?, signedBy: String, revokedAt: Instant, revokedRequests: Set<String>, authenticationToken: String?) {
        storage.saveCertificateRevocationList(crl, issuer, signedBy, revokedAt)
        // This runs after the list is saved, so a failing storage call leaves every request
        // unmarked.
        revokedRequests.forEach { workflow.markAsDone(it, signedBy) }
    }

    /**
     * Nothing is released here; the storage and the CrrWorkflow are left open.
     */
    override fun close() {}
}
