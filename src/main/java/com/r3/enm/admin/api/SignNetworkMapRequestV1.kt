/*
 * Request naming a subzone and a network map hash, both required; functionName returns the
 * FUNCTION_NAME constant.
 */
package com.r3.enm.admin.api

class SignNetworkMapRequestV1(
        val subZoneId: Long,
        val networkMapHash: String
) : Request {
    companion object {
        const val FUNCTION_NAME = "v1/Signer:SignNetworkMap"
    }

    override fun functionName(): String {
        return FUNCTION_NAME
    }
}
