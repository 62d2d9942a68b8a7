package com.r3.enm.nspersistence

import com.r3.enm.model.CertificateRevocationRequest
import com.r3.enm.model.CertificateRevocationRequestSubmission
import java.time.Instant

/**
 * The Identity Manager's certificate revocation requests.
 */
interface CertificateRevocationRequestStorage {
    /**
     * Saves a request to revoke the valid certificate the submission names, and returns its id. A
     * request still in the workflow for the same certificate is returned instead of a new one.
     */
    fun saveRequest(request: CertificateRevocationRequestSubmission): String

    fun getRequest(requestId: String): CertificateRevocationRequest?

    val requests: List<CertificateRevocationRequest>?

    fun setRequestApprovedTimestamp(requestId: String, timestamp: Instant)

    /**
     * Records that the request's certificate is in a signed CRL, which revokes it.
     */
    fun setRequestSignedTimestamp(requestId: String, timestamp: Instant)
}
