/*
 * Response that carries a list of NodeInfoJson entries back to the caller.
 */
package com.r3.enm.admin.api

import com.r3.enm.admin.api.model.NodeInfoJson

data class GetNodeInfosResponseV1(
    val nodeInfos: List<NodeInfoJson>
) : Response
