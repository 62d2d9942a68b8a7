package com.r3.enm.nspersistence.doorman

import com.r3.enm.model.CertificateRevocationRequest
import com.r3.enm.model.RequestTimestamp
import java.math.BigInteger
import java.security.cert.CRLReason
import java.time.Instant
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.FetchType
import javax.persistence.Id
import javax.persistence.JoinColumn
import javax.persistence.ManyToOne
import javax.persistence.Table

/**
 * A request to revoke the certificate in [certificateData]; the legal name, serial number and
 * signing request id of the model request come from there. [modifiedAt] is the time of the last
 * change, which is the revocation time once the request is in a signed CRL.
 */
@Entity
@Table(name = "certificate_revocation_request")
data class CertificateRevocationRequestEntity(
        @Id
        @Column(name = "request_id", length = 64, nullable = false)
        val requestId: String,

        @ManyToOne(fetch = FetchType.EAGER, optional = false)
        @JoinColumn(name = "certificate_data_id", nullable = false)
        val certificateData: CertificateDataEntity,

        @Enumerated(EnumType.STRING)
        @Column(name = "reason", length = 32, nullable = false)
        val reason: CRLReason,

        @Column(name = "reporter", length = 512, nullable = false)
        val reporter: String,

        @Column(name = "modified_at", nullable = false)
        val modifiedAt: Instant,

        @Column(name = "received_at", nullable = false)
        val receivedAt: Instant = modifiedAt,

        @Column(name = "approved_at", nullable = true)
        val approvedAt: Instant? = null,

        @Column(name = "signed_at", nullable = true)
        val signedAt: Instant? = null
) : RequestEntity<CertificateRevocationRequest> {
    override fun toRequest(): CertificateRevocationRequest = CertificateRevocationRequest(
            requestId = requestId,
            legalName = certificateData.certificateSigningRequest.legalName,
            certificateSigningRequestId = certificateData.certificateSigningRequest.requestId,
            certificateSerialNumber = BigInteger(certificateData.certificateSerialNumber),
            reason = reason,
            reporter = reporter,
            modifiedAt = modifiedAt,
            timestamps = RequestTimestamp(receivedAt, approvedAt, signedAt)
    )
}
