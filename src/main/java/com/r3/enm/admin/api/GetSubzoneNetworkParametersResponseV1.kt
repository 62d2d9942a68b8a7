/*
 * Response holding the network parameters as a plain string, which may be null.
 */
package com.r3.enm.admin.api

data class GetSubzoneNetworkParametersResponseV1(
    val networkParameters: String?
) : Response
