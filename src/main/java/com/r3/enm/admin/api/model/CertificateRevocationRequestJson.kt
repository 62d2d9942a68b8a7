/*
 * Flattens a stored revocation request into the admin API's JSON form, with the legal name as the
 * string of its X.500 principal.
 */
package com.r3.enm.admin.api.model

import com.r3.enm.model.CertificateRevocationRequest
import java.security.cert.CRLReason

/**
 * JSON representation of a [CertificateRevocationRequest]; the serial number is in decimal.
 */
data class CertificateRevocationRequestJson(
        val requestId: String,
        val certificateSerialNumber: String,
        val legalName: String,
        val reason: CRLReason,
        val reporter: String,
        val csrRequestId: String) {
    companion object {
        /**
         * The CSR id is carried over as csrRequestId. modifiedAt and timestamps are not included
         * in this form.
         */
        fun fromCertificateRevocationRequest(crr: CertificateRevocationRequest) = CertificateRevocationRequestJson(
                requestId = crr.requestId,
                certificateSerialNumber = crr.certificateSerialNumber.toString(),
                legalName = crr.legalName.x500Principal.name,
                reason = crr.reason,
                reporter = crr.reporter,
                csrRequestId = crr.certificateSigningRequestId)
    }
}
