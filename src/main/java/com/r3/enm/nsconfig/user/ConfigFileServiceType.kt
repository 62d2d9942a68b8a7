package com.r3.enm.nsconfig.user

/**
 * The kinds of service a config file describes, with the alias each goes by when none is given.
 */
enum class ConfigFileServiceType(val defaultAlias: String) {
    ISSUANCE("issuance"),
    REVOCATION("revocation"),
    NETWORK_MAP("network-map")
}
