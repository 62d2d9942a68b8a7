package com.r3.enm.admin.api

import com.r3.enm.admin.api.model.CertificateRevocationRequestJson

/**
 * The approved revocation requests.
 */
data class GetApprovedCertificateRevocationRequestsResponseV1(val requests: List<CertificateRevocationRequestJson>) : Response
