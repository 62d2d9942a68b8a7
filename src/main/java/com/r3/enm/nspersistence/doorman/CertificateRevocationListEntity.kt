package com.r3.enm.nspersistence.doorman

import java.security.cert.X509CRL
import java.time.Instant
import javax.persistence.Column
import javax.persistence.Convert
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Table

/**
 * One saved certificate revocation list of an issuer; the issuer's current list is its row saved
 * last.
 */
@Entity
@Table(name = "certificate_revocation_list")
data class CertificateRevocationListEntity(
        @Id
        @GeneratedValue(strategy = GenerationType.SEQUENCE)
        @Column(name = "id")
        val id: Long? = null,

        @Column(name = "issuer", length = 512, nullable = false)
        val issuer: String,

        @Convert(converter = X509CRLConverter::class)
        @Column(name = "crl_bytes", nullable = false)
        val crl: X509CRL,

        @Column(name = "signed_by", length = 512, nullable = false)
        val signedBy: String,

        @Column(name = "verification_date", nullable = false)
        val verificationDate: Instant
)
