/*
 * Flattens a stored revocation request into an admin API record that also carries a status and the
 * request's timestamps.
 */
package com.r3.enm.admin.api.model

import com.r3.enm.model.CertificateRevocationRequest
import com.r3.enm.model.RequestTimestamp
import java.security.cert.CRLReason

/**
 * A revocation request with where it stands and when it was received, approved and signed.
 */
data class CertificateRevocationRequestWithStatusJson(
        val requestId: String,
        val certificateSerialNumber: String,
        val legalName: String,
        val reason: CRLReason,
        val reporter: String,
        val status: CRLStatus? = null,
        val timestamps: RequestTimestamp) {
    companion object {
        /**
         * The status is not derived from the request: the caller passes it, and it stays null when
         * omitted. Unlike CertificateRevocationRequestJson, this form leaves out the CSR id and
         * keeps the timestamps object as it is.
         */
        fun fromCertificateRevocationRequest(crr: CertificateRevocationRequest, status: CRLStatus? = null) =
                CertificateRevocationRequestWithStatusJson(
                        requestId = crr.requestId,
                        certificateSerialNumber = crr.certificateSerialNumber.toString(),
                        legalName = crr.legalName.x500Principal.name,
                        reason = crr.reason,
                        reporter = crr.reporter,
                        status = status,
                        timestamps = crr.timestamps)
    }
}
