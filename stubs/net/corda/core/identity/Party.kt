// Stand-in for the ledger platform's net.corda.core.identity API: a named key holder and its
// certified form.
package net.corda.core.identity

import net.corda.core.crypto.Crypto
import java.security.PublicKey
import java.security.cert.CertPath
import java.security.cert.X509Certificate

data class Party(val name: CordaX500Name, val owningKey: PublicKey) {
    override fun toString(): String = name.toString()
}

/** A party proven by a certificate path whose first certificate names it and holds its key. */
data class PartyAndCertificate(val certPath: CertPath) {
    init {
        require(certPath.type == "X.509" && certPath.certificates.isNotEmpty()) { "An X.509 certificate path with at least one certificate is required" }
    }

    // Computed on each call so that only the path is serialized.
    val certificate: X509Certificate get() = certPath.certificates[0] as X509Certificate
    val name: CordaX500Name get() = CordaX500Name.build(certificate.subjectX500Principal)
    val owningKey: PublicKey get() = Crypto.toSupportedPublicKey(certificate.publicKey)
    val party: Party get() = Party(name, owningKey)

    override fun toString(): String = name.toString()
}
