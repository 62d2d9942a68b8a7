/*
 * Asks for one page of nodes, filtered by whether they accepted the parameters update named by the
 * given hash, with page size and number set by the caller.
 */
package com.r3.enm.admin.api

class GetNetworkParametersUpdateAcceptanceInfoRequestV1(
    val accepted: Boolean,
    val parametersUpdateHash: String,
    val pageSize: Int,
    val pageNumber: Int
) : Request {
  companion object {
    const val FUNCTION_NAME = "v1/NetworkMap:GetNetworkParametersUpdateAcceptanceInfo"
  }

  override fun functionName(): String {
    return FUNCTION_NAME
  }
}
