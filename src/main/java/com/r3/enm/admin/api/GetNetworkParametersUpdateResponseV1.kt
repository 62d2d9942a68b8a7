/*
 * Holds the proposed new network parameters and the update details together; either may be null.
 */
package com.r3.enm.admin.api

import com.r3.enm.admin.api.model.NetworkParametersJson
import com.r3.enm.admin.api.model.ParametersUpdateJson

data class GetNetworkParametersUpdateResponseV1(
  val newParameters: NetworkParametersJson?,
  val parametersUpdate: ParametersUpdateJson?
) : Response
