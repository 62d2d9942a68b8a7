/*
 * Response with pending signing requests; unlike its siblings, the list is non-nullable.
 */
package com.r3.enm.admin.api

import com.r3.enm.admin.api.model.CertificateSigningRequestJson

data class GetCertificateSigningRequestsWaitingApprovalResponseV1(
    val requests: List<CertificateSigningRequestJson>
): Response
