/*
 * Reports the currently scheduled parameters update as two JSON parts: the proposed network
 * parameters and the update's own details. Both are derived from the single entity that storage
 * returns, so they always describe the same update.
 */
package com.r3.enm.services.networkmap.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.GetNetworkParametersUpdateRequestV1
import com.r3.enm.admin.api.GetNetworkParametersUpdateResponseV1
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.model.NetworkParametersJson
import com.r3.enm.admin.api.model.ParametersUpdateJson
import com.r3.enm.nspersistence.NetworkMapStorage

class GetNetworkParametersUpdateV1(private val networkMapStorage: NetworkMapStorage, private val objId: String) : RpcUserFunction<GetNetworkParametersUpdateRequestV1> {
    override val requestClazz: Class<GetNetworkParametersUpdateRequestV1> = GetNetworkParametersUpdateRequestV1::class.java
    override val name: String = "v1/NetworkMap:GetNetworkParametersUpdate"
    override val permission: String = "NetworkMap/GetNetworkParametersUpdate"
    override fun getObj(request: GetNetworkParametersUpdateRequestV1): String = objId

    override fun handle(authenticationToken: String, userInfo: UserInfo, request: GetNetworkParametersUpdateRequestV1): GetNetworkParametersUpdateResponseV1 {
        // When no update is scheduled this is null, and every value below becomes null, which is
        // handed to the JSON converters unchanged.
        val parametersUpdateEntity = networkMapStorage.getCurrentParametersUpdate()
        // The parameters sit two levels deep inside the entity, and each level is null-safe.
        val networkParameters = parametersUpdateEntity?.networkParameters?.networkParameters
        return GetNetworkParametersUpdateResponseV1(
                NetworkParametersJson.fromNetworkParameters(networkParameters),
                ParametersUpdateJson.fromParametersUpdate(parametersUpdateEntity?.toParametersUpdate())
        )
    }
}
