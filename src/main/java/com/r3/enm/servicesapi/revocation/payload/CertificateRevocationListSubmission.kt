package com.r3.enm.servicesapi.revocation.payload

import net.corda.core.serialization.CordaSerializable
import java.security.cert.X509CRL
import java.time.Instant

/**
 * A signed CRL sent to the revocation service, with who signed it and when.
 */
@CordaSerializable
data class CertificateRevocationListSubmission(val list: X509CRL, val signer: String, val revocationTime: Instant)
