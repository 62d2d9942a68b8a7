/*
 * Request that carries a certificate serial number as a BigInteger, so serials wider than a Long
 * still fit, along with a CRLReason and a reporter string. functionName returns the fixed
 * FUNCTION_NAME.
 */
package com.r3.enm.admin.api

import java.math.BigInteger
import java.security.cert.CRLReason

class SubmitCertificateRevocationRequestWithSerialRequestV1(
        val certificateSerialNumber: BigInteger,
        val reason: CRLReason,
        val reporter: String
) : Request {
    override fun functionName(): String {
        return FUNCTION_NAME
    }

    companion object {
        const val FUNCTION_NAME = "v1/IdentityManager:SubmitCertificateRevocationRequestWithSerial"
    }
}
