package com.r3.enm.nsutils

import net.corda.core.crypto.Crypto
import net.corda.nodeapi.internal.crypto.CertificateType
import net.corda.nodeapi.internal.crypto.X509Utilities
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey
import org.bouncycastle.operator.ContentSigner
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import java.math.BigInteger
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.SignatureException
import java.security.cert.X509Certificate
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import javax.security.auth.x500.X500Principal

/**
 * Certificate and key helpers for the signers, whatever holds their keys.
 */
object HsmX509Utilities {
    /**
     * Throws [SignatureException] unless [signature] is the key's signature over [data].
     */
    fun verify(data: ByteArray, signature: ByteArray, publicKey: PublicKey) {
        if (!Crypto.doVerify(publicKey, signature, data)) throw SignatureException("Signature does not verify with the signer's certificate")
    }

    /** A random positive number of [sizeInBytes] bytes, for certificate serial numbers. */
    fun randomBigInteger(sizeInBytes: Int): BigInteger = BigInteger(sizeInBytes * 8 - 1, SecureRandom()).add(BigInteger.ONE)

    /** The same EC key as a plain JCA key. */
    fun cleanEcdsaPublicKey(publicKey: BCECPublicKey): PublicKey =
            KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(publicKey.encoded))

    /**
     * The certificate of the requesting node: the request's subject and key, signed by the CA,
     * valid for [days] from now, with the usages and role of [certificateType] and the CRL
     * distribution point if given.
     */
    fun createClientCertificate(certificateType: CertificateType,
                                caCertificate: X509Certificate,
                                caKeyPair: ContentSigner,
                                certificationRequest: PKCS10CertificationRequest,
                                serialNumber: BigInteger,
                                days: Int,
                                crlDpURL: String?,
                                crlIssuer: X500Name?): X509Certificate {
        val window = X509Utilities.getCertificateValidityWindow(Duration.ZERO, Duration.ofDays(days.toLong()), caCertificate)
        return X509Utilities.createCertificate(
                certificateType,
                caCertificate.subjectX500Principal,
                caCertificate.publicKey,
                caKeyPair,
                X500Principal(certificationRequest.subject.encoded),
                Crypto.toSupportedPublicKey(certificationRequest.subjectPublicKeyInfo),
                window,
                crlDpURL,
                crlIssuer,
                serialNumber
        )
    }
}
