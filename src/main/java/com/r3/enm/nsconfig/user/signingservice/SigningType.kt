package com.r3.enm.nsconfig.user.signingservice

/**
 * What a signing task signs.
 */
enum class SigningType {
    CSR,
    CRL,
    NETWORK_MAP,
    NETWORK_PARAMETERS
}
