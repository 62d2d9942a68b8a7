package com.r3.enm.workflow.api

import com.r3.enm.model.CertificateSigningRequest
import com.r3.enm.model.CertificateSigningRequestSubmission
import java.security.cert.CertPath
import net.corda.core.crypto.SecureHash

/**
 * This interface represents a specific workflow for Certificate Signing Request.
 */
interface CsrWorkflow : Workflow<CertificateSigningRequestSubmission, CertificateSigningRequest> {
    /**
     * Marks the underlying request as done. No more modification is available after this operation.
     *
     * @param requestId ID of the request
     * @param signedBy CSR signer to be used to sign the CSR
     * @param certPath certificate path
     */
    fun markAsDone(requestId: String, certPath: CertPath, signedBy: String)

    /**
     * Returns the CSR associated with the given public key hash or null if not found.
     *
     * @param publicKeyHash public key hash related to the CSR
     * @return CSR associated with given public key hash, null otherwise
     */
    fun getRequest(publicKeyHash: SecureHash): CertificateSigningRequest?

    /**
     * Returns whether a valid certificate exists for the given subject and serial number.
     *
     * @param subject subject name of the certificate
     * @param serialNumber serial number of the certificate
     * @return true if a valid certificate exists, false otherwise
     */
    fun containsValidCertificate(subject: String, serialNumber: String): Boolean
}
