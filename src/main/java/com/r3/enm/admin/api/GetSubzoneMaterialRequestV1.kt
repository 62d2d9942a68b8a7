/*
 * Request for one required subZoneId; its function name uses the Signer prefix rather than
 * ZoneService.
 */
package com.r3.enm.admin.api

class GetSubzoneMaterialRequestV1(
        val subZoneId: Long
) : Request {
    companion object {
        const val FUNCTION_NAME = "v1/Signer:GetSubzoneMaterial"
    }

    override fun functionName(): String = FUNCTION_NAME
}
