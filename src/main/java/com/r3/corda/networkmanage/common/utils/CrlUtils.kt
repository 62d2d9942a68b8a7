package com.r3.corda.networkmanage.common.utils

import com.r3.corda.networkmanage.common.signer.Signer

import java.math.BigInteger
import java.net.URL
import java.security.cert.CRLReason
import java.security.cert.X509CRL
import java.time.Duration
import java.time.Instant
import java.util.Date

import net.corda.nodeapi.internal.crypto.x509

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.DistributionPointName
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.IssuingDistributionPoint
import org.bouncycastle.cert.X509v2CRLBuilder
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils
import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * Serial number zero, with the date taken once when this top-level value is initialised.
 */
val DUMMY_CERTIFICATE_REVOCATION = Revocation(BigInteger.valueOf(0), Date(), CRLReason.AA_COMPROMISE)

/**
 * Creates CRL signed by [signer].
 *
 * @param endpointUrl URL where this CRL will be accessible.
 * @param nextUpdateInterval Next update interval in future from now.
 * @param includeInCrl Collection of revoked certificates
 * @param indirectIssuingPoint Whether the issuing distribution point is marked as indirect.
 */
fun createSignedCrl(signer: Signer.AuthenticatedSigner,
                    endpointUrl: URL,
                    nextUpdateInterval: Duration,
                    includeInCrl: Collection<Revocation>,
                    indirectIssuingPoint: Boolean = false): X509CRL {
    val extensionUtils = JcaX509ExtensionUtils()
    val issuerCertificate = signer.cryptoService.getCertificate(signer.keyAlias).x509
    // The issuer name comes from the signing certificate's own subject, so the CRL issuer matches
    // that certificate.
    val x500Name = X500Name.getInstance(issuerCertificate.subjectX500Principal.encoded)
    // thisUpdate is the current time.
    val builder = X509v2CRLBuilder(x500Name, Date())
    // The non-critical authority key identifier lets verifiers match this CRL to the issuer
    // certificate's key.
    builder.addExtension(Extension.authorityKeyIdentifier, false, extensionUtils.createAuthorityKeyIdentifier(issuerCertificate))
    // Add URL of where this CRL is going to exist
    val issuingDistributionPointName = GeneralName(GeneralName.uniformResourceIdentifier, endpointUrl.toString())
    // The last argument false means the CRL is not limited to attribute certificates.
    val issuingDistributionPoint = IssuingDistributionPoint(DistributionPointName(GeneralNames(issuingDistributionPointName)), indirectIssuingPoint, false)
    // Marked critical, so verifiers that cannot process it must reject the CRL.
    builder.addExtension(Extension.issuingDistributionPoint, true, issuingDistributionPoint)
    // Measured from a fresh Instant.now(), e.g. a 7-day interval puts nextUpdate 604,800,000 ms
    // ahead.
    builder.setNextUpdate(Date(Instant.now().toEpochMilli() + nextUpdateInterval.toMillis()))
    // An empty collection still yields a signed CRL with no entries.
    includeInCrl.forEach {
        // A null reason becomes UNSPECIFIED. The enum ordinal is written as the reason code, so it
        // relies on CRLReason's order.
        builder.addCRLEntry(it.certificateSerialNumber, it.revocationDate, (it.revocationReason ?: CRLReason.UNSPECIFIED).ordinal)
    }
    val crlHolder = builder.build(CrlContentSigner(signer))
    return JcaX509CRLConverter().apply {
        // Explicitly set Bouncy Castle as the security provider.
        setProvider(BouncyCastleProvider())
    }.getCRL(crlHolder)
}
