package com.r3.enm.services.networkmap.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.GetNodeInfosRequestV1
import com.r3.enm.admin.api.GetNodeInfosResponseV1
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.model.NodeInfoJson
import com.r3.enm.nspersistence.NetworkMapStorage

/**
 * RPC-User function to get all the nodeInfos currently published to the network map.
 */
class GetNodeInfosV1(private val networkMapStorage: NetworkMapStorage, private val objId: String) :
    RpcUserFunction<GetNodeInfosRequestV1> {

    override val requestClazz = GetNodeInfosRequestV1::class.java

    // Function's name on RPC level
    override val name = "v1/NetworkMap:GetNodeInfos"

    /**
     * This function requires the "NetworkMap/GetNodeInfos" permission on the Admin API.
     */
    override val permission = "NetworkMap/GetNodeInfos"

    /**
     * The same objId is returned for every request, so the permission check always targets one
     * fixed object whatever the request holds.
     */
    override fun getObj(request: GetNodeInfosRequestV1): String {
        return objId
    }

    /**
     * Returns the node infos currently published to the public network map,
     * converted to [NodeInfoJson], as part of a [GetNodeInfosResponseV1] rpc function response.
     */
    override fun handle(
        authenticationToken: String,
        userInfo: UserInfo,
        request: GetNodeInfosRequestV1
    ): GetNodeInfosResponseV1 {
        // Only the public node infos are read; when none are published the response carries an
        // empty list rather than failing.
        val nodeInfos = networkMapStorage.nodeInfos.publicNodeInfos
        return GetNodeInfosResponseV1(nodeInfos.map { nodeInfo -> NodeInfoJson.fromNodeInfo(nodeInfo) })
    }
}
