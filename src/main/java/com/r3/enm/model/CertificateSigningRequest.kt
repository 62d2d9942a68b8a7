/*
 * Models a certificate signing request as it is kept and passed between parts of the system. It
 * holds a PKCS#10 request together with the requester's legal name and public key hash, plus an
 * optional signer, certificate data, submission token and timestamps.
 */
package com.r3.enm.model

import net.corda.core.crypto.SecureHash
import net.corda.core.identity.CordaX500Name
import net.corda.core.serialization.CordaSerializable
import org.bouncycastle.pkcs.PKCS10CertificationRequest

/**
 * Marked for Corda serialization. Type defaults to CSR, so callers pass it only for the reissue
 * kinds.
 */
@CordaSerializable
data class CertificateSigningRequest(override val requestId:String,
                                     override val legalName: CordaX500Name,
                                     val publicKeyHash: SecureHash,
                                     val pkcS10CertificationRequest: PKCS10CertificationRequest,
                                     val signedBy: String?,
                                     val certData: CertificateData?,
                                     val submissionToken: String?,
                                     val timestamps: RequestTimestamp,
                                     val type: CsrRequestType = CsrRequestType.CSR
) : Request
