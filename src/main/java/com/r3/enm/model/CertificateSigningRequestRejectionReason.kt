/*
 * Lists the fixed reasons a certificate signing request can be rejected. Each reason carries a
 * readable description and a numeric code derived from its position, which together meet the
 * RejectionReason contract.
 */
package com.r3.enm.model

enum class CertificateSigningRequestRejectionReason(override val description: String) : RejectionReason {
    INCORRECT_X500_NAME_FORMAT("Legal name is incorrectly formatted"), // 1
    DUPLICATE_X500_NAME("Duplicate legal name"), // 2
    DUPLICATE_PUBLIC_KEY("Duplicate public key"), // 3
    CERTIFICATE_ROLE_NOT_ALLOWED("Requested certificate role is not allowed"), // 4
    REQUESTED_BY_NODE_OPERATOR("Rejection requested by the node operator"), // 5
    REQUESTED_BY_NETWORK_OPERATOR("Rejection requested by the business network operator"), // 6
    LIV_CHECK_NOT_PASSED("Legal Identity Verification check not passed"), // 7
    SANCTIONED("On a Sanctions Watchlist"), // 8
    EMAIL_DOES_NOT_MATCH("Domain of email address listed in X500 does not match Legal Entity owner (according to whois.com)"), // 9
    PTOU_NOT_SIGNED("Participant Terms Of Use not signed"), // 10
    OTHER("Other"); // 11

    /**
     * Codes run 1 to 11 in declaration order; for example, DUPLICATE_PUBLIC_KEY has ordinal 2 and
     * so code 3. Reordering or inserting entries shifts every later code.
     */
    override val code: Int
        get() = ordinal + 1
}
