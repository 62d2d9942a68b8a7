/*
 * Response carrying the listed revocation requests; the list itself may be null.
 */
package com.r3.enm.admin.api

import com.r3.enm.admin.api.model.CertificateRevocationRequestJson

data class GetCertificateRevocationRequestsResponseV1 (
    val requests: List<CertificateRevocationRequestJson>?
): Response
