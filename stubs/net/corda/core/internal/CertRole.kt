// Stand-in for the ledger platform's net.corda.core.internal API: the role a certificate grants,
// carried in a certificate extension or CSR attribute as an ASN.1 INTEGER.
package net.corda.core.internal

import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Primitive
import java.security.cert.X509Certificate

/** Encoded as the INTEGER ordinal + 1 under [OID]. */
enum class CertRole : ASN1Encodable {
    DOORMAN_CA,
    NETWORK_MAP,
    SERVICE_IDENTITY,
    NODE_CA,
    TLS,
    LEGAL_IDENTITY,
    CONFIDENTIAL_LEGAL_IDENTITY,
    NETWORK_PARAMETERS;

    override fun toASN1Primitive(): ASN1Primitive = ASN1Integer((ordinal + 1).toLong())

    companion object {
        /** The extension and attribute identifier of the role. */
        @JvmField
        val OID = ASN1ObjectIdentifier("1.3.6.1.4.1.50530.1.1")

        /** Reads a role from an ASN.1 INTEGER (or its DER bytes); an unknown value throws IllegalArgumentException. */
        @JvmStatic
        fun getInstance(obj: Any): CertRole {
            val number = when (obj) {
                is ByteArray -> ASN1Integer.getInstance(ASN1Primitive.fromByteArray(obj))
                else -> ASN1Integer.getInstance(obj)
            }.intValueExact()
            return values().getOrNull(number - 1) ?: throw IllegalArgumentException("Unknown certificate role $number")
        }

        /** The role in [certificate]'s role extension, or null if it has none. */
        @JvmStatic
        fun extract(certificate: X509Certificate): CertRole? =
                certificate.getExtensionValue(OID.id)?.let { getInstance(ASN1OctetString.getInstance(it).octets) }
    }
}
