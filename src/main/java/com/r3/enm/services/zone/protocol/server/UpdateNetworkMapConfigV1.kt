/*
 * Handles the v1 request that replaces one subzone's network map configuration. handle parses the
 * request's configuration text into a UserNetworkMapConfig and converts it to a
 * NetworkMapConfigEntity. It then saves the entity against the request's subzone id through
 * persistent zone storage and returns the zone token from the save result. A missing subzone
 * becomes an RPC content error.
 */
package com.r3.enm.services.zone.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.UpdateNetworkMapConfigRequestV1
import com.r3.enm.admin.api.UpdateNetworkMapConfigResponseV1
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.user.UserNetworkMapConfig
import com.r3.enm.nspersistence.impl.PersistentZoneStorage
import com.r3.enm.nspersistence.impl.SubzoneNotFoundException
import com.r3.enm.nspersistence.zoneservice.NetworkMapConfigEntity

class UpdateNetworkMapConfigV1(
    private val persistentZoneStorage: PersistentZoneStorage,
    override val ctx: LoggingContext
) : RpcUserFunction<UpdateNetworkMapConfigRequestV1>, ENMLoggable {
    override val requestClazz: Class<UpdateNetworkMapConfigRequestV1> =
        UpdateNetworkMapConfigRequestV1::class.java
    override val name: String = "v1/ZoneService:UpdateNetworkMapConfig"
    override val permission: String = "Zone/UpdateNmConfig"

    /**
     * Identifies the target object by the request's subzone id as text, unlike the signer
     * functions, which use the fixed value global.
     */
    override fun getObj(request: UpdateNetworkMapConfigRequestV1): String {
        return request.subZoneId.toString()
    }

    override fun handle(authenticationToken: String, userInfo: UserInfo, request: UpdateNetworkMapConfigRequestV1): UpdateNetworkMapConfigResponseV1 {
        val (subZoneId, networkMapConfigString) = request.let { it.subZoneId to it.networkMapConfig }

        // Parsing comes before the storage call, so if parseConfig throws, nothing is saved.
        val networkMapConfig = ZoneRpcFunctionUtils.parseConfig<UserNetworkMapConfig>(
            "Network Map configuration", networkMapConfigString, ctx
        )

        val zoneToken = try {
            persistentZoneStorage.saveSubzoneNetworkMapConfig(
                subZoneId,
                NetworkMapConfigEntity.fromUserConfig(networkMapConfig)
            ).zoneToken
        } catch (e: SubzoneNotFoundException) {
            // Only SubzoneNotFoundException is translated, so any other storage failure propagates
            // unchanged. toString on a null message yields the text null rather than failing.
            throw RPCContentException(e.message.toString(), AdminRpcErrors.ZONE_SERVICE_SUBZONE_NOT_FOUND)
        }

        return UpdateNetworkMapConfigResponseV1(zoneToken)
    }

}
