/*
 * Answers one RPC call with all the signable material for a subzone: the latest unsigned network
 * map, plus the unsigned network parameters and their update, both read through the static helpers
 * of the two single-material functions. The map is fetched first, so a failure there stops the
 * call before any parameters are read. An RPCContentException from either helper reaches the
 * caller unchanged.
 */
package com.r3.enm.services.signer.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.corda.networkmanage.signer.process.SignerProcessStorage
import com.r3.enm.admin.api.GetSubzoneMaterialRequestV1
import com.r3.enm.admin.api.GetSubzoneMaterialResponseV1
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.model.NetworkMapJson
import com.r3.enm.admin.api.model.NetworkParametersJson
import com.r3.enm.admin.api.model.ParametersUpdateJson

@Suppress("Unused")
class GetSubzoneMaterialV1(private val signerProcessStorage: SignerProcessStorage) : RpcUserFunction<GetSubzoneMaterialRequestV1> {
    override val requestClazz: Class<GetSubzoneMaterialRequestV1> = GetSubzoneMaterialRequestV1::class.java
    override val name: String = "v1/Signer:GetSubzoneMaterial"
    override val permission: String = "Signer/GetSubZoneMaterials"

    override fun getObj(request: GetSubzoneMaterialRequestV1) = "global"

    override fun handle(authenticationToken: String, userInfo: UserInfo, request: GetSubzoneMaterialRequestV1): GetSubzoneMaterialResponseV1 {
        val subZoneId = request.subZoneId
        val networkMap = GetUnsignedNetworkMapV1.getUnsignedNetworkMap(signerProcessStorage, subZoneId)
        // The elvis binds looser than the infix to, so a null helper result yields the pair (null,
        // null). Both parameter fields in the response are then null, while the network map is
        // still sent.
        val pair = GetUnsignedNetworkParametersV1.getUnsignedNetworkParameters(signerProcessStorage, subZoneId)
                ?.let { unsignedNetworkParams ->
                    NetworkParametersJson.fromNetworkParameters(unsignedNetworkParams.networkParameters) to
                            ParametersUpdateJson.fromParametersUpdate(unsignedNetworkParams.parametersUpdate)
                } ?: null to null
        val networkParameters = pair.first
        val parametersUpdate = pair.second
        return GetSubzoneMaterialResponseV1(NetworkMapJson.fromNetworkMap(networkMap), networkParameters, parametersUpdate)
    }

}
