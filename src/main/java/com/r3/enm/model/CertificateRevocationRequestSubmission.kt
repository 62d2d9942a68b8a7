package com.r3.enm.model

import java.math.BigInteger
import java.security.cert.CRLReason

import net.corda.core.identity.CordaX500Name
import net.corda.core.serialization.CordaSerializable

/**
 * The certificate to revoke is named by one of certificateSerialNumber, csrRequestId or legalName;
 * the other two are left null. reporter names who asked for the revocation.
 */
@CordaSerializable
data class CertificateRevocationRequestSubmission(
        val certificateSerialNumber: BigInteger?,
        val csrRequestId: String?,
        val legalName: CordaX500Name?,
        val reason: CRLReason,
        val reporter: String) : Submission()
