// Stand-in for the ledger platform's net.corda.nodeapi.internal.crypto API: X.509 certificate
// building through BouncyCastle, certificate types and certificate helpers.
package net.corda.nodeapi.internal.crypto

import net.corda.core.crypto.Crypto
import net.corda.core.crypto.newSecureRandom
import net.corda.core.internal.CertRole
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.CRLDistPoint
import org.bouncycastle.asn1.x509.DistributionPoint
import org.bouncycastle.asn1.x509.DistributionPointName
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.ContentSigner
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyStore
import java.security.PublicKey
import java.security.cert.CertPath
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.time.Duration
import java.time.Instant
import java.util.Date
import javax.security.auth.x500.X500Principal

private val CA_KEY_USAGE = KeyUsage(KeyUsage.digitalSignature or KeyUsage.keyCertSign or KeyUsage.cRLSign)
private val SIGNING_KEY_USAGE = KeyUsage(KeyUsage.digitalSignature)
private val ALL_PURPOSES = listOf(KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_clientAuth, KeyPurposeId.anyExtendedKeyUsage)

/** What a certificate is for: its key usage, extended key usages, CA flag and role extension. */
enum class CertificateType(val keyUsage: KeyUsage, val purposes: List<KeyPurposeId>, val isCA: Boolean, val role: CertRole?) {
    ROOT_CA(CA_KEY_USAGE, ALL_PURPOSES, true, null),
    INTERMEDIATE_CA(CA_KEY_USAGE, ALL_PURPOSES, true, CertRole.DOORMAN_CA),
    NETWORK_MAP(SIGNING_KEY_USAGE, ALL_PURPOSES, false, CertRole.NETWORK_MAP),
    NETWORK_PARAMETERS(SIGNING_KEY_USAGE, ALL_PURPOSES, false, CertRole.NETWORK_PARAMETERS),
    SERVICE_IDENTITY(SIGNING_KEY_USAGE, ALL_PURPOSES, false, CertRole.SERVICE_IDENTITY),
    NODE_CA(CA_KEY_USAGE, ALL_PURPOSES, true, CertRole.NODE_CA),
    TLS(KeyUsage(KeyUsage.digitalSignature or KeyUsage.keyEncipherment or KeyUsage.keyAgreement), ALL_PURPOSES, false, CertRole.TLS),
    LEGAL_IDENTITY(KeyUsage(KeyUsage.digitalSignature or KeyUsage.keyCertSign), ALL_PURPOSES, true, CertRole.LEGAL_IDENTITY),
    CONFIDENTIAL_LEGAL_IDENTITY(SIGNING_KEY_USAGE, ALL_PURPOSES, false, CertRole.CONFIDENTIAL_LEGAL_IDENTITY)
}

/** The certificate type that carries this role. */
fun CertRole.getCertificateType(): CertificateType = CertificateType.values().first { it.role == this }

object X509Utilities {
    /** Valid from now for ten years. */
    @JvmField
    val DEFAULT_VALIDITY_WINDOW: Pair<Duration, Duration> = Pair(Duration.ZERO, Duration.ofDays(3650))

    /** From [before] before now until [after] after now, clipped to [parent]'s validity when given. */
    @JvmStatic
    @JvmOverloads
    fun getCertificateValidityWindow(before: Duration, after: Duration, parent: X509Certificate? = null): Pair<Date, Date> {
        val now = Instant.now()
        var notBefore = Date.from(now - before)
        var notAfter = Date.from(now + after)
        if (parent != null) {
            notBefore = maxOf(notBefore, parent.notBefore)
            notAfter = minOf(notAfter, parent.notAfter)
        }
        return Pair(notBefore, notAfter)
    }

    /** A self-signed root CA certificate for [subject], signed with [keyPair]'s scheme. */
    @JvmStatic
    @JvmOverloads
    fun createSelfSignedCACertificate(subject: X500Principal, keyPair: KeyPair, validityWindow: Pair<Duration, Duration> = DEFAULT_VALIDITY_WINDOW): X509Certificate {
        val scheme = Crypto.findSignatureScheme(keyPair.private)
        val signer = ContentSignerBuilder.build(scheme, keyPair.private, Crypto.providerFor(scheme), newSecureRandom())
        val window = getCertificateValidityWindow(validityWindow.first, validityWindow.second)
        return createCertificate(CertificateType.ROOT_CA, subject, keyPair.public, signer, subject, keyPair.public, window)
    }

    /**
     * A certificate of [certificateType] for [subjectPublicKey], signed by [issuerSigner] (the key of
     * [issuerPublicKey]). It has subject and authority key identifiers, basic constraints (critical),
     * key usage, extended key usage, the role extension when the type has a role, and a CRL
     * distribution point when [crlDistPointURL] is given.
     */
    @JvmStatic
    @JvmOverloads
    fun createCertificate(
            certificateType: CertificateType,
            issuer: X500Principal,
            issuerPublicKey: PublicKey,
            issuerSigner: ContentSigner,
            subject: X500Principal,
            subjectPublicKey: PublicKey,
            validityWindow: Pair<Date, Date>,
            crlDistPointURL: String? = null,
            crlIssuer: X500Name? = null,
            serialNumber: BigInteger = BigInteger(63, newSecureRandom()).add(BigInteger.ONE)
    ): X509Certificate {
        val extensionUtils = JcaX509ExtensionUtils()
        val builder = JcaX509v3CertificateBuilder(issuer, serialNumber, validityWindow.first, validityWindow.second, subject, subjectPublicKey)
                .addExtension(Extension.subjectKeyIdentifier, false, extensionUtils.createSubjectKeyIdentifier(subjectPublicKey))
                .addExtension(Extension.authorityKeyIdentifier, false, extensionUtils.createAuthorityKeyIdentifier(issuerPublicKey))
                .addExtension(Extension.basicConstraints, true, BasicConstraints(certificateType.isCA))
                .addExtension(Extension.keyUsage, false, certificateType.keyUsage)
                .addExtension(Extension.extendedKeyUsage, false, ExtendedKeyUsage(certificateType.purposes.toTypedArray()))
        certificateType.role?.let { builder.addExtension(CertRole.OID, false, it) }
        if (crlDistPointURL != null) {
            val pointName = DistributionPointName(GeneralNames(GeneralName(GeneralName.uniformResourceIdentifier, crlDistPointURL)))
            val issuerNames = crlIssuer?.let { GeneralNames(GeneralName(it)) }
            builder.addExtension(Extension.cRLDistributionPoints, false, CRLDistPoint(arrayOf(DistributionPoint(pointName, null, issuerNames))))
        }
        return builder.build(issuerSigner).toJca()
    }

    /** An X.509 certificate path of [first] followed by [remaining]. */
    @JvmStatic
    fun buildCertPath(first: X509Certificate, remaining: List<X509Certificate>): CertPath =
            CertificateFactory.getInstance("X.509").generateCertPath(listOf(first) + remaining)
}

fun X509CertificateHolder.toJca(): X509Certificate = JcaX509CertificateConverter().getCertificate(this)

/** This certificate as an X509Certificate; any other kind throws IllegalArgumentException. */
fun Certificate.getX509(): X509Certificate = this as? X509Certificate ?: throw IllegalArgumentException("Not an X.509 certificate: ${javaClass.name}")

val Certificate.x509: X509Certificate
    @JvmName("x509") get() = getX509()

val CertPath.x509Certificates: List<X509Certificate>
    get() {
        require(type == "X.509") { "Not an X.509 certificate path: $type" }
        return certificates.map { it.x509 }
    }

/** Deletes any entry under [alias], then stores [key] with [chain] there. */
fun addOrReplaceKey(keyStore: KeyStore, alias: String, key: Key, password: CharArray, chain: Array<out Certificate>) {
    if (keyStore.containsAlias(alias)) keyStore.deleteEntry(alias)
    keyStore.setKeyEntry(alias, key, password, chain)
}
