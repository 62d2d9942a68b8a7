/*
 * Returns the network parameters that storage currently holds as active, converted to JSON, for a
 * caller of GetNetworkParameters. getObj reports the constructor's objId for every request, and
 * the request's contents are not read.
 */
package com.r3.enm.services.networkmap.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.GetNetworkParametersRequestV1
import com.r3.enm.admin.api.GetNetworkParametersResponseV1
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.model.NetworkParametersJson
import com.r3.enm.nspersistence.NetworkMapStorage

class GetNetworkParametersV1(private val networkMapStorage: NetworkMapStorage, private val objId: String) : RpcUserFunction<GetNetworkParametersRequestV1> {
    override val requestClazz: Class<GetNetworkParametersRequestV1> = GetNetworkParametersRequestV1::class.java
    override val name: String = "v1/NetworkMap:GetNetworkParameters"
    override val permission: String = "NetworkMap/GetNetworkParameters"
    override fun getObj(request: GetNetworkParametersRequestV1): String = objId

    override fun handle(authenticationToken: String, userInfo: UserInfo, request: GetNetworkParametersRequestV1): GetNetworkParametersResponseV1 {
        // If no current parameters are stored, null goes to
        // NetworkParametersJson.fromNetworkParameters instead of an exception being thrown here.
        val networkParameters = networkMapStorage.currentNetworkParameters?.networkParameters
        return GetNetworkParametersResponseV1(NetworkParametersJson.fromNetworkParameters(networkParameters))
    }
}
