/*
 * Asks for the pending network parameters update with no arguments; functionName returns the fixed
 * call name.
 */
package com.r3.enm.admin.api

class GetNetworkParametersUpdateRequestV1(
) : Request {
  companion object {
    const val FUNCTION_NAME = "v1/NetworkMap:GetNetworkParametersUpdate"
  }

  override fun functionName(): String {
    return FUNCTION_NAME
  }
}
