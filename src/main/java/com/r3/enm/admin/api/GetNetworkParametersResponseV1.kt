/*
 * Wraps the returned network parameters model, which may be null.
 */
package com.r3.enm.admin.api

import com.r3.enm.admin.api.model.NetworkParametersJson

data class GetNetworkParametersResponseV1(
  val networkParameters: NetworkParametersJson?
    ) : Response
