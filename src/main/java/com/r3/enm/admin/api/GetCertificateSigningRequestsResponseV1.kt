/*
 * Response wrapping the listed signing requests; the list may be null.
 */
package com.r3.enm.admin.api

import com.r3.enm.admin.api.model.CertificateSigningRequestJson

data class GetCertificateSigningRequestsResponseV1(
    val requests: List<CertificateSigningRequestJson>?
): Response
