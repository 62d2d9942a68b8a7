/*
 * Handles the RPC that creates a subzone. It validates the request's label data first, then turns
 * any network map or network parameters config text into persistence entities, and passes
 * everything to ZoneStorage.createSubzone. Afterwards it reads the subzone's network map config
 * back, so that it can return the zone token with the new id. A bad label stops the request before
 * anything is stored.
 */
package com.r3.enm.services.zone.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.CreateSubzoneRequestV1
import com.r3.enm.admin.api.CreateSubzoneResponseV1
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.user.UserNetworkMapConfig
import com.r3.enm.nsconfig.user.UserNetworkParametersConfig
import com.r3.enm.nspersistence.ZoneStorage
import com.r3.enm.nspersistence.zoneservice.NetworkMapConfigEntity
import com.r3.enm.nspersistence.zoneservice.NetworkParametersConfigEntity

class CreateSubzoneV1(
        private val zoneStorage: ZoneStorage,
        override val ctx: LoggingContext
) : RpcUserFunction<CreateSubzoneRequestV1>, ENMLoggable {
    override val requestClazz = CreateSubzoneRequestV1::class.java
    override val name = "v1/ZoneService:CreateSubzone"
    override val permission = "Zone/CreateSubzone"
    /**
     * The object string is "global" for every request, whatever the request contains.
     */
    override fun getObj(request: CreateSubzoneRequestV1): String = "global"

    override fun handle(authenticationToken: String, userInfo: UserInfo, request: CreateSubzoneRequestV1): CreateSubzoneResponseV1 {
        // An IllegalArgumentException from validate is rethrown as RPCContentException carrying
        // ZONE_SERVICE_LABEL_VALIDATION_FAILED, so the caller gets a typed error that includes the
        // original message.
        val validatedLabelData = try {
            request.labelData.validate()
        } catch (e: IllegalArgumentException) {
            throw RPCContentException("Label validation failed for ${request.labelData} with following " +
                    "exception message: ${e.message}", AdminRpcErrors.ZONE_SERVICE_LABEL_VALIDATION_FAILED)
        }

        // If the request has no config text, both chained lets are skipped and null goes to
        // createSubzone. The same holds for networkParameters below.
        val networkMapConfig = request.networkMapConfig?.let {
            ZoneRpcFunctionUtils.parseConfig<UserNetworkMapConfig>("Network Map configuration", it, ctx)
        }?.let {
            NetworkMapConfigEntity.fromUserConfig(it)
        }

        val networkParameters = request.networkParameters?.let {
            ZoneRpcFunctionUtils.parseConfig<UserNetworkParametersConfig>("Network Parameters", it, ctx)
        }?.let {
            NetworkParametersConfigEntity.fromUserConfig(it)
        }

        val subzoneId = zoneStorage.createSubzone(
                request.networkMapAddress,
                networkMapConfig,
                networkParameters,
                validatedLabelData.label,
                validatedLabelData.labelColor)

        // The token is read back from storage after the create call. If no network map config is
        // stored for the subzone, the response carries a null zoneToken.
        val networkMapConfigForSubzone = zoneStorage.getSubzoneNetworkMapConfig(subzoneId)
        val zoneToken = networkMapConfigForSubzone?.zoneToken
        return CreateSubzoneResponseV1(
                subzoneId,
                zoneToken
        )
    }
}
