/*
 * Response with three nullable JSON models (network map, network parameters and parameters
 * update), so any of them may be missing.
 */
package com.r3.enm.admin.api

import com.r3.enm.admin.api.model.NetworkMapJson
import com.r3.enm.admin.api.model.NetworkParametersJson
import com.r3.enm.admin.api.model.ParametersUpdateJson

data class GetSubzoneMaterialResponseV1(
        val networkMap: NetworkMapJson?,
        val networkParameters: NetworkParametersJson?,
        val parametersUpdate: ParametersUpdateJson?
) : Response
