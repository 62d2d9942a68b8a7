/*
 * Shared shape for requests: each has a request id and a legal name.
 */
package com.r3.enm.model

import net.corda.core.identity.CordaX500Name

interface Request {
    val requestId: String
    val legalName: CordaX500Name
}
