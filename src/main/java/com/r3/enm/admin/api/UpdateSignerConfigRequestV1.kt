/*
 * Request that carries the signer config as one String. functionName returns the constant
 * FUNCTION_NAME.
 */
package com.r3.enm.admin.api

class UpdateSignerConfigRequestV1(
        val signerConfig: String
) : Request {

    override fun functionName(): String {
        return FUNCTION_NAME
    }

    companion object {
        const val FUNCTION_NAME = "v1/ZoneService:UpdateSignerConfig"
    }
}
