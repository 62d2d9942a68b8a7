/*
 * Declares a lookup for approved revocation requests, optionally passing an authentication token.
 */
package com.r3.enm.nsrepository

import com.r3.enm.model.CertificateRevocationRequest

interface CertificateRevocationRequestRepository {
    fun getApprovedRevocationRequests(authenticationToken: String? = null): Set<CertificateRevocationRequest>
}
