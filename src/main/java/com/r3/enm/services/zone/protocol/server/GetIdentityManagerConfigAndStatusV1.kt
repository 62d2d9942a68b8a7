/*
 * Reads the stored Identity Manager config, renders it as text, and looks up the latest config
 * status using that config's zone token. All three values go back in one response. When no config
 * is stored, the text and token are both null and the status lookup is skipped, so every field of
 * the response is null.
 */
package com.r3.enm.services.zone.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.GetIdentityManagerConfigAndStatusRequestV1
import com.r3.enm.admin.api.GetIdentityManagerConfigAndStatusResponseV1
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.nspersistence.impl.PersistentZoneStorage

/**
 * Gets the configuration and status of the latest Identity Manager config.
 */
class GetIdentityManagerConfigAndStatusV1(private val persistentZoneStorage: PersistentZoneStorage):
    RpcUserFunction<GetIdentityManagerConfigAndStatusRequestV1> {

    override val requestClazz = GetIdentityManagerConfigAndStatusRequestV1::class.java

    override val name = "v1/ZoneService:GetIdentityManagerConfigAndStatus"

    override val permission = "Zone/GetImConfig"

    /**
     * Returns the same "global" key for every request, because the handler reads a zone-wide
     * config and takes no subzone from the request.
     */
    override fun getObj(request: GetIdentityManagerConfigAndStatusRequestV1) = "global"

    override fun handle(authenticationToken: String,
                        userInfo: UserInfo,
                        request: GetIdentityManagerConfigAndStatusRequestV1): GetIdentityManagerConfigAndStatusResponseV1 {
        val identityManagerConfig = persistentZoneStorage.identityManagerConfig
        // Text and token come from one config object, so they are either both set or both null;
        // destructuring the pair keeps them in step.
        val (imConfig, zoneToken) = identityManagerConfig?.let {
            Pair(it.toUserIMConfig(null).toText().toString(), it.zoneToken)
        } ?: Pair(null, null)

        // The status query runs only when a zone token exists; a null token gives a null status
        // without touching storage.
        val latestConfigStatus = zoneToken?.let { persistentZoneStorage.getLatestConfigStatus(zoneToken) }

        return GetIdentityManagerConfigAndStatusResponseV1(imConfig, latestConfigStatus, zoneToken)
    }
}
