package com.r3.enm.admin.api

import com.r3.enm.admin.api.model.CertificateRevocationRequestWithStatusJson

/**
 * The response to [GetAllCertificateRevocationRequestsRequestV1].
 */
data class GetAllCertificateRevocationRequestsResponseV1(
    val requests: List<CertificateRevocationRequestWithStatusJson>
) : Response
