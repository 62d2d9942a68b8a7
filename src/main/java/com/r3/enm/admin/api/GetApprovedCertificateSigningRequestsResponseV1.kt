package com.r3.enm.admin.api

import com.r3.enm.admin.api.model.CertificateSigningRequestJson

/**
 * The approved certificate signing requests.
 */
data class GetApprovedCertificateSigningRequestsResponseV1(val requests: List<CertificateSigningRequestJson>) : Response
