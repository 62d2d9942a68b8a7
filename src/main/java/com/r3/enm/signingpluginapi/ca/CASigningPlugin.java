package com.r3.enm.signingpluginapi.ca;

import com.r3.enm.model.CertificateRevocationRequest;
import com.r3.enm.model.CertificateSigningRequest;
import com.r3.enm.signingpluginapi.common.StartablePlugin;

import java.security.cert.X509CRL;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Defines the interface for CA signing plugins
 */
public interface CASigningPlugin extends StartablePlugin {

    /**
     * Submits a CSR signing request to the CA
     * @param csr The CSR to submit
     * @return the response
     */
    CSRResponse submitCSR(CertificateSigningRequest csr);

    /**
     * Submits a CRL signing request to the CA
     * @param currentCRL current CRL to update (may be null)
     * @param revocationRequests new certificate revocation requests
     * @return the response
     */
    CRLResponse submitCRL(@Nullable X509CRL currentCRL, @Nonnull Set<CertificateRevocationRequest> revocationRequests);

    /**
     * Check CA CSR signing status
     * @return current signing status or null
     */
    @Nullable
    CSRResponse checkCSRSubmissionStatus(@Nonnull String requestId);

    /**
     * Check CA CRL signing status
     * @return current signing status or null
     */
    @Nullable
    CRLResponse checkCRLSubmissionStatus(@Nonnull String requestId);
}
