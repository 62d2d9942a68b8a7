/*
 * Response with the revocation requests awaiting approval; the list itself may be null.
 */
package com.r3.enm.admin.api

import com.r3.enm.admin.api.model.CertificateRevocationRequestJson

data class GetCertificateRevocationRequestsWaitingApprovalResponseV1 (
    val requests: List<CertificateRevocationRequestJson>?
): Response
