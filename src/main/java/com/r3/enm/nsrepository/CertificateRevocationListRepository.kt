/*
 * Declares a closable repository contract for fetching the current revocation list and storing a
 * new one with its signer, revocation time and revoked request IDs.
 */
package com.r3.enm.nsrepository

import java.security.cert.X509CRL
import java.time.Instant

interface CertificateRevocationListRepository : AutoCloseable {
    fun getCertificateRevocationList(authenticationToken: String? = null): X509CRL?

    fun saveCertificateRevocationList(
        crl: X509CRL,
        issuer: String? = null,
        signedBy: String,
        revokedAt: Instant,
        revokedRequests: Set<String>,
        authenticationToken: String? = null)

    override fun close()
}
