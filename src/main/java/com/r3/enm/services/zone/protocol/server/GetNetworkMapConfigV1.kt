/*
 * Returns one subzone's Network Map config as text, together with its zone token, without a status
 * lookup. An unknown subzone id comes back as an RPC content error coded
 * ZONE_SERVICE_SUBZONE_NOT_FOUND. A null config from storage gives null text and a null token.
 */
package com.r3.enm.services.zone.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.GetNetworkMapConfigRequestV1
import com.r3.enm.admin.api.GetNetworkMapConfigResponseV1
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.nspersistence.impl.PersistentZoneStorage
import com.r3.enm.nspersistence.impl.SubzoneNotFoundException

/**
 * Gets the latest Network Map config
 */
class GetNetworkMapConfigV1(private val persistentZoneStorage: PersistentZoneStorage): RpcUserFunction<GetNetworkMapConfigRequestV1> {

    override val requestClazz = GetNetworkMapConfigRequestV1::class.java

    override val name = "v1/ZoneService:GetNetworkMapConfig"

    override val permission = "Zone/GetNmConfig"

    /**
     * The object key is the subzone id as a string, so each subzone is addressed separately.
     */
    override fun getObj(request: GetNetworkMapConfigRequestV1) = request.subZoneId.toString()

    override fun handle(authenticationToken: String,
                        userInfo: UserInfo,
                        request: GetNetworkMapConfigRequestV1): GetNetworkMapConfigResponseV1 {

        val subZoneId = request.subZoneId
        // Only the storage call sits inside the try, so an exception thrown while rendering the
        // config is not remapped to the subzone-not-found error.
        val subzoneNetworkMapConfig = try {
            persistentZoneStorage.getSubzoneNetworkMapConfig(subZoneId)
        } catch (e: SubzoneNotFoundException) {
            throw RPCContentException(e.message.toString(), AdminRpcErrors.ZONE_SERVICE_SUBZONE_NOT_FOUND)
        }
        // Text and token come from one config object; when storage returns null, both are null.
        val (nmConfig, zoneToken) = subzoneNetworkMapConfig?.let {
            Pair(it.toUserNetworkmapConfig(null, null).toText().toString(), it.zoneToken)
        } ?: Pair(null, null)

        return GetNetworkMapConfigResponseV1(nmConfig, zoneToken)
    }
}
