/*
 * Response bundling signing requests, revocation requests, CRL bytes and a CRL hash, all nullable;
 * data-class equality compares crl by array reference.
 */
package com.r3.enm.admin.api

import com.r3.enm.admin.api.model.CertificateRevocationRequestJson
import com.r3.enm.admin.api.model.CertificateSigningRequestJson

data class GetZoneMaterialResponseV1(
        val signingRequests: List<CertificateSigningRequestJson>?,
        val revocationRequests: List<CertificateRevocationRequestJson>?,
        val crl: ByteArray?,
        val crlHash: String?
) : Response
