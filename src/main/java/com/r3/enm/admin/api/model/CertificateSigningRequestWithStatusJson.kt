/*
 * Builds an admin API view of a certificate signing request with string id, name and key hash,
 * plus its timestamps, request type and an optional status.
 */
package com.r3.enm.admin.api.model

import com.r3.enm.model.CertificateSigningRequest
import com.r3.enm.model.CsrRequestType
import com.r3.enm.model.RequestTimestamp

data class CertificateSigningRequestWithStatusJson(
        val requestId: String,
        val legalName: String,
        val publicKeyHash: String,
        val status: CSRStatus? = null,
        val timestamps: RequestTimestamp,
        val csrType: CsrRequestType) {
    companion object {
        /**
         * The status does not come from the request; the caller supplies it, and leaving it out
         * gives a null status.
         */
        fun fromCertificateSigningRequest(csr: CertificateSigningRequest, status: CSRStatus? = null) =
                CertificateSigningRequestWithStatusJson(
                        requestId = csr.requestId,
                        legalName = csr.legalName.x500Principal.name,
                        publicKeyHash = csr.publicKeyHash.toString(),
                        status = status,
                        timestamps = csr.timestamps,
                        csrType = csr.type)
    }
}
