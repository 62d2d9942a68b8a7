/*
 * Returns the stored Identity Manager config as text, together with its zone token, without
 * looking up any status. When no config is stored, both values in the response are null.
 */
package com.r3.enm.services.zone.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.GetIdentityManagerConfigRequestV1
import com.r3.enm.admin.api.GetIdentityManagerConfigResponseV1
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.nspersistence.impl.PersistentZoneStorage

/**
 * Gets the latest Identity Manager config
 */
class GetIdentityManagerConfigV1(private val persistentZoneStorage: PersistentZoneStorage):
    RpcUserFunction<GetIdentityManagerConfigRequestV1> {

    override val requestClazz = GetIdentityManagerConfigRequestV1::class.java

    override val name = "v1/ZoneService:GetIdentityManagerConfig"

    override val permission = "Zone/GetImConfig"

    /**
     * The key is the fixed string "global" whatever the request holds, since the config read here
     * is zone-wide.
     */
    override fun getObj(request: GetIdentityManagerConfigRequestV1) = "global"

    override fun handle(authenticationToken: String,
                        userInfo: UserInfo,
                        request: GetIdentityManagerConfigRequestV1): GetIdentityManagerConfigResponseV1 {
        val identityManagerConfig = persistentZoneStorage.identityManagerConfig
        // A single property read supplies both the text and the token, so the two always describe
        // the same config, or are both null.
        val (imConfig, zoneToken) = identityManagerConfig?.let {
            Pair(it.toUserIMConfig(null).toText().toString(), it.zoneToken)
        } ?: Pair(null, null)
        return GetIdentityManagerConfigResponseV1(imConfig, zoneToken)
    }
}
