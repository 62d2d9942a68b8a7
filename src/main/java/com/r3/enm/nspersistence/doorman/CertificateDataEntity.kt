package com.r3.enm.nspersistence.doorman

import com.r3.enm.model.CertificateData
import com.r3.enm.model.CertificateStatus
import java.security.cert.CertPath
import javax.persistence.Column
import javax.persistence.Convert
import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.FetchType
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.JoinColumn
import javax.persistence.OneToOne
import javax.persistence.Table

/**
 * The certificate issued for a signing request: its path (node certificate first), the serial
 * number of that first certificate in decimal, and its status, which turns REVOKED once a signed
 * CRL lists it.
 */
@Entity
@Table(name = "certificate_data")
data class CertificateDataEntity(
        @Id
        @GeneratedValue(strategy = GenerationType.SEQUENCE)
        @Column(name = "id")
        val id: Long? = null,

        @Enumerated(EnumType.STRING)
        @Column(name = "certificate_status", length = 16, nullable = false)
        val certificateStatus: CertificateStatus,

        @Convert(converter = CertPathConverter::class)
        @Column(name = "cert_path", nullable = false)
        val certPath: CertPath,

        @OneToOne(fetch = FetchType.EAGER, optional = false)
        @JoinColumn(name = "certificate_signing_request_id", unique = true, nullable = false)
        val certificateSigningRequest: CertificateSigningRequestEntity,

        @Column(name = "certificate_serial_number", length = 64, nullable = false)
        val certificateSerialNumber: String
) {
    fun toCertificateData(): CertificateData = CertificateData(certificateStatus, certPath)
}
