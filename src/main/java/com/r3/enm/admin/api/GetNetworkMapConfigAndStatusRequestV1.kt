/*
 * Asks for the network map configuration and status of the sub-zone with the given id, via the
 * fixed function name it reports.
 */
package com.r3.enm.admin.api

class GetNetworkMapConfigAndStatusRequestV1(
  val subZoneId: Long

) : Request {

  companion object {
    const val FUNCTION_NAME = "v1/ZoneService:GetNetworkMapConfigAndStatus"
  }

  override fun functionName(): String {
    return FUNCTION_NAME
  }
}
