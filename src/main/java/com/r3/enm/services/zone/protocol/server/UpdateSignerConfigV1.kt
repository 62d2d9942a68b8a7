/*
 * Handles the v1 request that replaces the signing service configuration. handle parses the
 * request's configuration text into a UserSigningServiceConfig and converts it to a
 * SignerConfigEntity. It saves that entity through persistent zone storage and returns the saved
 * entity's zone token. Unlike the network map update, no subzone is involved and no storage
 * exception is translated here.
 */
package com.r3.enm.services.zone.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.UpdateSignerConfigRequestV1
import com.r3.enm.admin.api.UpdateSignerConfigResponseV1
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.user.signingservice.UserSigningServiceConfig
import com.r3.enm.nspersistence.impl.PersistentZoneStorage
import com.r3.enm.nspersistence.zoneservice.SignerConfigEntity

class UpdateSignerConfigV1(private val persistentZoneStorage: PersistentZoneStorage, private val ctx: LoggingContext) : RpcUserFunction<UpdateSignerConfigRequestV1> {
    override val requestClazz: Class<UpdateSignerConfigRequestV1> = UpdateSignerConfigRequestV1::class.java
    override val name: String = "v1/ZoneService:UpdateSignerConfig"
    override val permission: String = "Zone/UpdateSignerConfig"

    override fun getObj(request: UpdateSignerConfigRequestV1): String {
        return "global"
    }

    override fun handle(authenticationToken: String, userInfo: UserInfo, request: UpdateSignerConfigRequestV1): UpdateSignerConfigResponseV1 {
        // Parsing runs before saving, so if parseConfig throws, storage is never called.
        val signerConfig = ZoneRpcFunctionUtils.parseConfig<UserSigningServiceConfig>(
            "Signing Service configuration", request.signerConfig, ctx
        )

        val signerConfigEntity = persistentZoneStorage.saveSignerConfig(SignerConfigEntity.fromUserConfig(signerConfig))
        // The token is read from the entity that saveSignerConfig returns, not from the one passed
        // in.
        return UpdateSignerConfigResponseV1(signerConfigEntity.zoneToken)
    }
}
