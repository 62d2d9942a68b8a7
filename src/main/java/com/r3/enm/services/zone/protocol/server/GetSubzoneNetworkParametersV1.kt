/*
 * Fetches the network parameters of one subzone and returns them as text. The request's subzone id
 * names the object in getObj and keys the storage lookup. An unknown subzone becomes an RPC
 * content error, while a subzone with no parameters yields a response holding null.
 */
package com.r3.enm.services.zone.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.GetSubzoneNetworkParametersRequestV1
import com.r3.enm.admin.api.GetSubzoneNetworkParametersResponseV1
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.nspersistence.impl.PersistentZoneStorage
import com.r3.enm.nspersistence.impl.SubzoneNotFoundException

/**
 * Handler for a [GetSubzoneNetworkParametersRequestV1] RPC call. Null value of a return parameter is valid.
 */
class GetSubzoneNetworkParametersV1 (
        private val persistentZoneStorage: PersistentZoneStorage
) : RpcUserFunction<GetSubzoneNetworkParametersRequestV1> {
    override val requestClazz = GetSubzoneNetworkParametersRequestV1::class.java
    override val name = "v1/ZoneService:GetNetworkParameters"
    override val permission = "Zone/GetNetworkParameters"
    override fun getObj(request: GetSubzoneNetworkParametersRequestV1) = request.subZoneId.toString()

    override fun handle(
            authenticationToken: String,
            userInfo: UserInfo,
            request: GetSubzoneNetworkParametersRequestV1
    ): GetSubzoneNetworkParametersResponseV1 {

        val networkParameters = try {
            persistentZoneStorage.getSubzoneNetworkParameters(request.subZoneId)
        } catch (e: SubzoneNotFoundException) {
            // As in the label handler, the not-found exception maps to
            // ZONE_SERVICE_SUBZONE_NOT_FOUND and keeps its message text.
            throw RPCContentException(e.message.toString(), AdminRpcErrors.ZONE_SERVICE_SUBZONE_NOT_FOUND)
        }

        // Each safe call stops at the first null, so missing parameters reach the caller as a null
        // string rather than an error.
        return GetSubzoneNetworkParametersResponseV1(
                networkParameters?.toUserNetworkParametersConfig()?.toText()?.toString()
        )
    }
}
