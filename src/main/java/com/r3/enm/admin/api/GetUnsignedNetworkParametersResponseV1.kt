/*
 * Response pairing network parameters with a parameters update; each of the two fields may be null
 * independently of the other.
 */
package com.r3.enm.admin.api

import com.r3.enm.admin.api.model.NetworkParametersJson
import com.r3.enm.admin.api.model.ParametersUpdateJson

data class GetUnsignedNetworkParametersResponseV1(
    val networkParameters: NetworkParametersJson?,
    val parametersUpdate: ParametersUpdateJson?
) : Response
