/*
 * Lists the nodes returned, each paired with a string key, in response order.
 */
package com.r3.enm.admin.api

import com.r3.enm.admin.api.model.NodeInfoJson

data class GetNetworkParametersUpdateAcceptanceInfoResponseV1(
    val nodes: List<Pair<String, NodeInfoJson>>
) : Response
