/*
 * Carries a newly submitted PKCS#10 request, with an optional submission token and a request type
 * that defaults to CSR.
 */
package com.r3.enm.model

import org.bouncycastle.pkcs.PKCS10CertificationRequest

data class CertificateSigningRequestSubmission(
        val pkcS10CertificationRequest: PKCS10CertificationRequest,
        val submissionToken: String? = null,
        val type: CsrRequestType = CsrRequestType.CSR) : Submission()
