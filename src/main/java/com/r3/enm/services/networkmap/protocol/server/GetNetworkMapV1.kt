/*
 * Returns the stored public network map, converted to JSON, to a caller of the NetworkMap
 * GetNetworkMap function. getObj reports the constructor's objId for every request.
 */
package com.r3.enm.services.networkmap.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.GetNetworkMapRequestV1
import com.r3.enm.admin.api.GetNetworkMapResponseV1
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.model.NetworkMapJson
import com.r3.enm.nspersistence.NetworkMapStorage

class GetNetworkMapV1(private val networkMapStorage: NetworkMapStorage, private val objId: String) : RpcUserFunction<GetNetworkMapRequestV1> {
    override val requestClazz: Class<GetNetworkMapRequestV1> = GetNetworkMapRequestV1::class.java
    override val name: String = "v1/NetworkMap:GetNetworkMap"
    override val permission: String = "NetworkMap/GetNetworkMap"
    override fun getObj(request: GetNetworkMapRequestV1): String = objId

    override fun handle(authenticationToken: String, userInfo: UserInfo, request: GetNetworkMapRequestV1): GetNetworkMapResponseV1 {
        // The safe calls mean that when no public network map is stored, null is passed to
        // NetworkMapJson.fromNetworkMap rather than failing here.
        val networkMap = networkMapStorage.networkMaps.publicNetworkMap?.networkMap
        return GetNetworkMapResponseV1(NetworkMapJson.fromNetworkMap(networkMap))
    }
}
