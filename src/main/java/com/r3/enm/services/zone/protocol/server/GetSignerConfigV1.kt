/*
 * Reads the zone's signer configuration from zone storage and returns it as text, together with
 * the zone token. Both response fields come from the same stored configuration, so when storage
 * holds none, both are null.
 */
package com.r3.enm.services.zone.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.GetSignerConfigRequestV1
import com.r3.enm.admin.api.GetSignerConfigResponseV1
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.ZoneStorage

/**
 * Handler for a [GetSignerConfigRequestV1] RPC call.
 */
class GetSignerConfigV1(
        private val zoneStorage: ZoneStorage,
        private val ctx: LoggingContext
) : RpcUserFunction<GetSignerConfigRequestV1> {
    override val requestClazz = GetSignerConfigRequestV1::class.java
    override val name = "v1/ZoneService:GetSignerConfig"
    override val permission = "Zone/GetSignerConfig"
    override fun getObj(request: GetSignerConfigRequestV1) = "global"

    override fun handle(
            authenticationToken: String,
            userInfo: UserInfo,
            request: GetSignerConfigRequestV1
    ): GetSignerConfigResponseV1 {
        val zoneConfig = zoneStorage.getSignerConfig()
        // The let skips conversion when no configuration is stored, which leaves userConfig null;
        // the second argument is passed as null.
        val userConfig = zoneConfig?.let { zoneStorage.toUserSigningServiceConfig(zoneConfig, null) }

        return GetSignerConfigResponseV1(
                userConfig?.toText()?.toString(),
                zoneConfig?.zoneToken
        )

    }
}
