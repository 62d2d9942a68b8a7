/*
 * Request carrying an optional CRL hash, which may be null; functionName always returns the
 * FUNCTION_NAME constant.
 */
package com.r3.enm.admin.api

class SignCertificateRevocationListRequestV1(
    val crlHash: String?
) : Request {
    companion object {
        const val FUNCTION_NAME = "v1/Signer:SignCertificateRevocationList"
    }

    override fun functionName(): String {
        return FUNCTION_NAME
    }
}
