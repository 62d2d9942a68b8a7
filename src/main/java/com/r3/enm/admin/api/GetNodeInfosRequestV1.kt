/*
 * Asks for the node infos with no arguments, naming the call by constant.
 */
package com.r3.enm.admin.api

class GetNodeInfosRequestV1 : Request {
  companion object {
    const val FUNCTION_NAME = "v1/NetworkMap:GetNodeInfos"
  }

  override fun functionName(): String {
    return FUNCTION_NAME
  }
}
