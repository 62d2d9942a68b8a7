/*
 * Request that pairs a subzone id with a non-null InetSocketAddress for its network map.
 * functionName returns the fixed FUNCTION_NAME for every instance.
 */
package com.r3.enm.admin.api

import java.net.InetSocketAddress

class UpdateSubzoneAddressRequestV1(
        val subZoneId: Long,
        val networkMapAddress: InetSocketAddress
) : Request {
    override fun functionName(): String {
        return FUNCTION_NAME
    }

    companion object {
        const val FUNCTION_NAME = "v1/ZoneService:UpdateSubzoneAddress"
    }
}
