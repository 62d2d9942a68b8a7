/*
 * Asks for the network map configuration of one sub-zone by id; functionName returns the constant
 * naming the zone service call.
 */
package com.r3.enm.admin.api

class GetNetworkMapConfigRequestV1(
  val subZoneId: Long
) : Request {
  companion object {
    const val FUNCTION_NAME = "v1/ZoneService:GetNetworkMapConfig"
  }

  override fun functionName(): String {
    return FUNCTION_NAME
  }
}
