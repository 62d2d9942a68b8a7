package com.r3.enm.admin.api

import com.r3.enm.admin.api.model.CertificateSigningRequestWithStatusJson

/**
 * One page of all certificate signing requests with their status.
 */
data class GetAllCertificateSigningRequestsResponseV1(val requests: List<CertificateSigningRequestWithStatusJson>) : Response
