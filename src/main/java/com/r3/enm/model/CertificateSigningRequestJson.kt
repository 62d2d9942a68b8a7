package com.r3.enm.model

import net.corda.core.crypto.SecureHash
import net.corda.core.identity.CordaX500Name
import net.corda.core.serialization.CordaSerializable

// Holds the PKCS#10 certification request as its encoded bytes.
@CordaSerializable
data class CertificateSigningRequestJson(override val requestId:String,
                                         override val legalName: CordaX500Name,
                                         val publicKeyHash: SecureHash,
                                         val pkcS10CertificationRequest: ByteArray,
                                         val signedBy: String?,
                                         val certData: CertificateData?,
                                         val submissionToken: String?
) : Request
