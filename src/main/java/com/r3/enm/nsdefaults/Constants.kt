/*
 * Shared constants: a CRL issuer name, default listener ports, a signing timeout, terminal color
 * codes and a fixed set of revocation reasons.
 */
package com.r3.enm.nsdefaults

import java.security.cert.CRLReason

const val IDENTITY_MANAGER_CRL_ISSUER: String = "DOORMAN"
const val DOCS_URL = "docs.corda.net"
const val NETWORK_MAP_DEFAULT_ENM_LISTENER_PORT = 5050
const val ISSUANCE_DEFAULT_ENM_LISTENER_PORT = 5051
const val REVOCATION_DEFAULT_ENM_LISTENER_PORT = 5052
const val NETWORK_MAP_DEFAULT_ADMIN_LISTENER_PORT = 5053
const val NETWORK_MAP_DEFAULT_SIGNING_TIMEOUT = 30_000L
/**
 * ANSI escape sequences; text printed between RED and RESET shows red on terminals that support
 * them.
 */
const val RED = "\u001b[31m"
const val RESET = "\u001b[0m"
val SUPPORTED_REVOCATION_REASONS = arrayOf(
    CRLReason.KEY_COMPROMISE, CRLReason.CA_COMPROMISE, CRLReason.AFFILIATION_CHANGED, CRLReason.SUPERSEDED,
    CRLReason.CESSATION_OF_OPERATION, CRLReason.PRIVILEGE_WITHDRAWN
)
