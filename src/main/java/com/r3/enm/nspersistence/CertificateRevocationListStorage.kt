package com.r3.enm.nspersistence

import java.security.cert.X509CRL
import java.time.Instant

/**
 * The latest certificate revocation list of each issuer. A null issuer is the storage's own
 * (the Identity Manager's) issuer.
 */
interface CertificateRevocationListStorage {
    fun getCertificateRevocationList(issuer: String?): X509CRL?

    fun saveCertificateRevocationList(crl: X509CRL, issuer: String?, signedBy: String, verificationDate: Instant)
}
