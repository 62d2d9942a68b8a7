// Stand-in for the ledger platform's net.corda.core.identity API: X.500 legal names restricted to
// CN, OU, O, L, ST and C.
package net.corda.core.identity

import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1String
import org.bouncycastle.asn1.DERUTF8String
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.X500NameBuilder
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x500.style.IETFUtils
import java.util.Locale
import javax.security.auth.x500.X500Principal

/**
 * A legal name: organisation, locality and country are mandatory; the country is a two-letter ISO
 * code. Invalid input throws IllegalArgumentException. [toString] renders the attributes in the
 * fixed order CN, OU, O, L, ST, C, e.g. "O=Bank A, L=London, C=GB".
 */
data class CordaX500Name(
        val commonName: String?,
        val organisationUnit: String?,
        val organisation: String,
        val locality: String,
        val state: String?,
        val country: String
) {
    constructor(organisation: String, locality: String, country: String) : this(null, null, organisation, locality, null, country)

    init {
        require(country in isoCountries) { "Invalid country code '$country': must be a two-letter ISO 3166 code" }
        checkAttribute("CN", commonName, 64)
        checkAttribute("OU", organisationUnit, 64)
        checkAttribute("O", organisation, 128)
        checkAttribute("L", locality, 64)
        checkAttribute("ST", state, 64)
    }

    /** The same name as an X500Principal, most general attribute (C) first in its encoding. */
    val x500Principal: X500Principal
        get() {
            val builder = X500NameBuilder(BCStyle.INSTANCE)
            attributes().reversed().forEach { (oid, value) -> builder.addRDN(oid, value) }
            return X500Principal(builder.build().encoded)
        }

    override fun toString(): String = attributes().joinToString(", ") { (oid, value) ->
        "${KEYWORDS.getValue(oid)}=${IETFUtils.valueToString(DERUTF8String(value))}"
    }

    private fun attributes(): List<Pair<ASN1ObjectIdentifier, String>> = listOfNotNull(
            commonName?.let { BCStyle.CN to it },
            organisationUnit?.let { BCStyle.OU to it },
            BCStyle.O to organisation,
            BCStyle.L to locality,
            state?.let { BCStyle.ST to it },
            BCStyle.C to country)

    companion object {
        private val KEYWORDS = linkedMapOf(BCStyle.CN to "CN", BCStyle.OU to "OU", BCStyle.O to "O",
                BCStyle.L to "L", BCStyle.ST to "ST", BCStyle.C to "C")
        private val isoCountries = Locale.getISOCountries().toSet()

        private fun checkAttribute(keyword: String, value: String?, maxLength: Int) {
            if (value == null) return
            require(value.isNotBlank()) { "$keyword must not be blank" }
            require(value.length <= maxLength) { "$keyword must not be longer than $maxLength characters" }
        }

        /** Parses "O=A, L=B, C=GB" or the RFC 2253 form "C=GB,L=B,O=A"; attribute order does not matter. */
        @JvmStatic
        fun parse(name: String): CordaX500Name = build(X500Principal(name))

        @JvmStatic
        fun build(principal: X500Principal): CordaX500Name {
            val values = HashMap<ASN1ObjectIdentifier, String>()
            for (rdn in X500Name.getInstance(principal.encoded).rdNs) {
                require(!rdn.isMultiValued) { "Multi-valued attributes are not allowed: $principal" }
                val type = rdn.first.type
                val keyword = KEYWORDS[type] ?: throw IllegalArgumentException("Attribute ${BCStyle.INSTANCE.oidToDisplayName(type) ?: type} is not allowed: only CN, OU, O, L, ST and C")
                val value = (rdn.first.value as? ASN1String)?.string ?: throw IllegalArgumentException("$keyword is not a string")
                require(values.put(type, value) == null) { "Duplicate attribute $keyword in $principal" }
            }
            fun mandatory(oid: ASN1ObjectIdentifier) = values[oid] ?: throw IllegalArgumentException("${KEYWORDS[oid]} must be specified")
            return CordaX500Name(values[BCStyle.CN], values[BCStyle.OU], mandatory(BCStyle.O), mandatory(BCStyle.L), values[BCStyle.ST], mandatory(BCStyle.C))
        }
    }
}
