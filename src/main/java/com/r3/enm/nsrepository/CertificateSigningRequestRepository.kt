package com.r3.enm.nsrepository

import com.r3.enm.model.CertificateSigningRequest
import com.r3.enm.nsrepository.exception.RepositoryException
import java.security.cert.CertPath

interface CertificateSigningRequestRepository : AutoCloseable {
    @Throws(RepositoryException::class)
    fun retrieveApprovedRequests(authenticationToken: String? = null): Set<CertificateSigningRequest>

    /**
     * Persists the [certPath] generated for the request with the given [requestId].
     * @param signedBy The alias of the key used to sign the [certPath].
     * @param authenticationToken The authentication token to be passed to the repository.
     */
    @Throws(RepositoryException::class)
    fun putCertificatePath(requestId: String, certPath: CertPath, signedBy: String, authenticationToken: String? = null)

    override fun close()
}
