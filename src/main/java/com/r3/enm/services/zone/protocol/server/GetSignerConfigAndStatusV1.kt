/*
 * Reads the signing service config from zone storage, converts it to its user form through
 * storage, and looks up the latest status using its zone token. The response carries the text, the
 * status and the token. If there is no config or no token, everything that depends on it stays
 * null.
 */
package com.r3.enm.services.zone.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.GetSignerConfigAndStatusRequestV1
import com.r3.enm.admin.api.GetSignerConfigAndStatusResponseV1
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.nspersistence.ZoneStorage

/**
 * Gets the configuration and status of the latest signing service config.
 */
class GetSignerConfigAndStatusV1(private val zoneStorage: ZoneStorage) :
    RpcUserFunction<GetSignerConfigAndStatusRequestV1> {

    override val requestClazz = GetSignerConfigAndStatusRequestV1::class.java

    override val name = "v1/ZoneService:GetSignerConfigAndStatus"

    override val permission = "Zone/GetSignerConfig"

    override fun getObj(request: GetSignerConfigAndStatusRequestV1) = "global"

    override fun handle(authenticationToken: String,
                        userInfo: UserInfo,
                        request: GetSignerConfigAndStatusRequestV1): GetSignerConfigAndStatusResponseV1 {
        val signerConfig = zoneStorage.signerConfig
        // The conversion is done by zoneStorage, not by the config object, and runs only when a
        // config exists.
        val userSignerConfig = signerConfig?.let { zoneStorage.toUserSigningServiceConfig(it, null) }
        // The safe-call chain covers both a missing config and a config whose token is null;
        // either case gives a null status.
        val configStatus = signerConfig?.zoneToken?.let { zoneStorage.getLatestConfigStatus(it) }

        // The token is read again from the same local config, so it matches the one used for the
        // status lookup.
        return GetSignerConfigAndStatusResponseV1(userSignerConfig?.toText()?.toString(), configStatus, signerConfig?.zoneToken)
    }
}
