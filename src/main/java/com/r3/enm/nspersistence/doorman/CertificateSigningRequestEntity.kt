/*
 * Holds a submitted certificate signing request as a JPA row and turns it into the model request.
 * Converters store the legal name in its string form, the public key hash as hex and the CSR as
 * base64 DER, and the submission token is a long string column of up to 8192 characters. The link
 * to the issued certificate belongs to the certificate data row, whose unique foreign key points
 * here, so this side only reads it, eagerly, and toRequest passes it on as the model's certificate
 * data.
 */
package com.r3.enm.nspersistence.doorman

import com.r3.enm.model.CertificateSigningRequest
import com.r3.enm.model.CsrRequestType
import com.r3.enm.model.RequestTimestamp
import net.corda.core.crypto.SecureHash
import net.corda.core.identity.CordaX500Name
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.hibernate.annotations.Type
import java.time.Instant
import javax.persistence.Column
import javax.persistence.Convert
import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.FetchType
import javax.persistence.Id
import javax.persistence.OneToOne
import javax.persistence.Table

/**
 * A certificate signing request as submitted, with its approval and signing times and the alias
 * of the key that signed its certificate. The certificate itself is in [certificateData].
 */
@Entity
@Table(name = "certificate_signing_request")
data class CertificateSigningRequestEntity(
        @Id
        @Column(name = "request_id", length = 64, nullable = false)
        val requestId: String,

        @Convert(converter = CordaX500NameConverter::class)
        @Column(name = "legal_name", length = 512, nullable = false)
        val legalName: CordaX500Name,

        @Convert(converter = SecureHashConverter::class)
        @Column(name = "public_key_hash", length = 64, nullable = false)
        val publicKeyHash: SecureHash,

        @Column(name = "doorman_signature", length = 64, nullable = false)
        val doormanSignature: String,

        @Convert(converter = PKCS10CertificationRequestConverter::class)
        @Column(name = "base64_encoded_csr", nullable = false)
        val base64EncodedCsr: PKCS10CertificationRequest,

        @Type(type = "long-string")
        @Column(name = "submission_token", length = 8192, nullable = true)
        val submissionToken: String?,

        @Column(name = "updated_at", nullable = false)
        val updatedAt: Instant,

        @Column(name = "approved_at", nullable = true)
        val approvedTimestamp: Instant?,

        @Column(name = "signed_at", nullable = true)
        val signedAt: Instant?,

        @Enumerated(EnumType.STRING)
        @Column(name = "csr_request_type", length = 16, nullable = false)
        val csrRequestType: CsrRequestType,

        @Column(name = "signed_by", length = 512, nullable = true)
        val signedBy: String? = null,

        @Column(name = "received_at", nullable = false)
        val receivedAt: Instant = Instant.now()
) : RequestEntity<CertificateSigningRequest> {
    /**
     * The certificate issued for this request, once there is one. Copies leave it out; it is
     * changed through the certificate data row only.
     */
    @OneToOne(mappedBy = "certificateSigningRequest", fetch = FetchType.EAGER)
    val certificateData: CertificateDataEntity? = null

    // Builds the model request from the columns. certData stays null until a certificate data row
    // refers to this request, and the three times go into RequestTimestamp in the order received,
    // approved, signed, with the approval time read from the approved_at column. A request that is
    // approved but not yet signed therefore has a null signed time and no certificate data.
    override fun toRequest(): CertificateSigningRequest = CertificateSigningRequest(
            requestId = requestId,
            legalName = legalName,
            publicKeyHash = publicKeyHash,
            pkcS10CertificationRequest = base64EncodedCsr,
            signedBy = signedBy,
            certData = certificateData?.toCertificateData(),
            submissionToken = submissionToken,
            timestamps = RequestTimestamp(receivedAt, approvedTimestamp, signedAt),
            type = csrRequestType
    )
}
