package com.r3.enm.model

import java.math.BigInteger
import java.security.cert.CRLReason
import java.time.Instant

import net.corda.core.identity.CordaX500Name
import net.corda.core.serialization.CordaSerializable

/**
 * A stored revocation request for one issued certificate, which is identified both by its serial
 * number and by the id of the CSR it was issued for. modifiedAt dates the revocation when a CRL is
 * rebuilt from scratch.
 */
@CordaSerializable
data class CertificateRevocationRequest(override val requestId: String,
                                        override val legalName: CordaX500Name,
                                        val certificateSigningRequestId: String,
                                        val certificateSerialNumber: BigInteger,
                                        val reason: CRLReason,
                                        val reporter: String,
                                        val modifiedAt: Instant,
                                        val timestamps: RequestTimestamp
) : Request
