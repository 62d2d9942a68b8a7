/*
 * Fetches one subzone's Network Map config by the request's subzone id, renders it as text, and
 * then queries the latest config status using its zone token. A missing subzone becomes an RPC
 * content error with the subzone-not-found code. If the subzone exists but storage returns no
 * config, the text, token and status are all null.
 */
package com.r3.enm.services.zone.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.GetNetworkMapConfigAndStatusRequestV1
import com.r3.enm.admin.api.GetNetworkMapConfigAndStatusResponseV1
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.nspersistence.impl.PersistentZoneStorage
import com.r3.enm.nspersistence.impl.SubzoneNotFoundException

/**
 * Gets the configuration and status of the latest Network Map config.
 */
class GetNetworkMapConfigAndStatusV1(private val persistentZoneStorage: PersistentZoneStorage) :
    RpcUserFunction<GetNetworkMapConfigAndStatusRequestV1> {

    override val requestClazz = GetNetworkMapConfigAndStatusRequestV1::class.java

    override val name = "v1/ZoneService:GetNetworkMapConfigAndStatus"

    override val permission = "Zone/GetNmConfig"

    /**
     * The key is the request's subzone id as a string, unlike the Identity Manager handlers, which
     * always use "global".
     */
    override fun getObj(request: GetNetworkMapConfigAndStatusRequestV1) = request.subZoneId.toString()

    override fun handle(authenticationToken: String,
                        userInfo: UserInfo,
                        request: GetNetworkMapConfigAndStatusRequestV1): GetNetworkMapConfigAndStatusResponseV1 {

        val subZoneId = request.subZoneId

        // The storage exception is rethrown as a typed RPC error. Its message is carried over with
        // toString, so a null message becomes the text "null".
        val subzoneNetworkMapConfig = try {
            persistentZoneStorage.getSubzoneNetworkMapConfig(subZoneId)
        } catch (e: SubzoneNotFoundException) {
            throw RPCContentException(e.message.toString(), AdminRpcErrors.ZONE_SERVICE_SUBZONE_NOT_FOUND)
        }
        // Both values come from the same config object; a null result from storage makes both of
        // them null.
        val (nmConfig, zoneToken) = subzoneNetworkMapConfig?.let {
            Pair(it.toUserNetworkmapConfig(null, null).toText().toString(), it.zoneToken)
        } ?: Pair(null, null)

        // The status is fetched only when a token exists, otherwise it stays null.
        val latestConfigStatus = zoneToken?.let { persistentZoneStorage.getLatestConfigStatus(zoneToken) }

        return GetNetworkMapConfigAndStatusResponseV1(nmConfig, latestConfigStatus, zoneToken)
    }
}
