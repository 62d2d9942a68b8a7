/*
 * Asks for the current network parameters with no arguments; functionName returns the fixed call
 * name.
 */
package com.r3.enm.admin.api

class GetNetworkParametersRequestV1 : Request {

  companion object {
    const val FUNCTION_NAME = "v1/NetworkMap:GetNetworkParameters"
  }

  override fun functionName(): String {
    return FUNCTION_NAME
  }
}
