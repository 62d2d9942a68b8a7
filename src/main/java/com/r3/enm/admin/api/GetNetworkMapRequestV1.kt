/*
 * Asks for the network map with no parameters; functionName returns its fixed call name.
 */
package com.r3.enm.admin.api

class GetNetworkMapRequestV1: Request {
  companion object {
    const val FUNCTION_NAME = "v1/NetworkMap:GetNetworkMap"
  }

  override fun functionName(): String {
    return FUNCTION_NAME
  }
}
