/*
 * Replaces the identity manager configuration. The request's configuration text is parsed into a
 * UserIMConfig, turned into a storage entity and saved, and the zone token of the saved entity
 * goes back to the caller. The logging context is passed to the parser and also fulfils the
 * ENMLoggable interface.
 */
package com.r3.enm.services.zone.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.UpdateIdentityManagerConfigRequestV1
import com.r3.enm.admin.api.UpdateIdentityManagerConfigResponseV1
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.user.UserIMConfig
import com.r3.enm.nspersistence.impl.PersistentZoneStorage
import com.r3.enm.nspersistence.zoneservice.IdentityManagerConfigEntity

/**
 * Handler for a [UpdateIdentityManagerConfigRequestV1] RPC call.
 */
class UpdateIdentityManagerConfigurationV1(
        private val persistentZoneStorage: PersistentZoneStorage,
        override val ctx: LoggingContext
) : RpcUserFunction<UpdateIdentityManagerConfigRequestV1>, ENMLoggable {

    override val requestClazz = UpdateIdentityManagerConfigRequestV1::class.java
    override val name = "v1/ZoneService:UpdateIdentityManagerConfig"
    override val permission = "Zone/UpdateImConfig"
    override fun getObj( request: UpdateIdentityManagerConfigRequestV1) = "global"

    override fun handle(
            authenticationToken: String,
            userInfo: UserInfo,
            request: UpdateIdentityManagerConfigRequestV1
    ): UpdateIdentityManagerConfigResponseV1 {
        // Parsing comes first, so storage is written only with a value the parser returned; the
        // first argument is a description of the input being parsed.
        val parsed = ZoneRpcFunctionUtils.parse<UserIMConfig>("Identity Manager configuration", request.identityManagerConfig,  ctx)
        val persistedConfig = persistentZoneStorage.saveIdentityManagerConfig(
                IdentityManagerConfigEntity.fromUserConfig(parsed)
        )

        // The token comes from the entity that the save returned, not from the one passed in.
        return UpdateIdentityManagerConfigResponseV1(persistedConfig.zoneToken)
    }

}
