/*
 * Response wrapping a NetworkMapJson, which the nullable type allows to be absent.
 */
package com.r3.enm.admin.api

import com.r3.enm.admin.api.model.NetworkMapJson

data class GetUnsignedNetworkMapResponseV1(
    val networkMap: NetworkMapJson?
) : Response
