/*
 * Handles an RPC request that parses a network parameters config string and saves it for a
 * subzone. The string is parsed through ZoneRpcFunctionUtils using the logging context given to
 * the constructor. The result is converted to a NetworkParametersConfigEntity before storage.
 * Storage runs only after parsing succeeds. A parse failure and an unknown subzone each map to a
 * distinct AdminRpcErrors code, and a successful call returns an empty response.
 */
package com.r3.enm.services.zone.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.UpdateSubzoneNetworkParametersRequestV1
import com.r3.enm.admin.api.UpdateSubzoneNetworkParametersResponseV1
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigParsingException
import com.r3.enm.nsconfig.user.UserNetworkParametersConfig
import com.r3.enm.nspersistence.impl.PersistentZoneStorage
import com.r3.enm.nspersistence.impl.SubzoneNotFoundException
import com.r3.enm.nspersistence.zoneservice.NetworkParametersConfigEntity

class UpdateSubzoneNetworkParametersV1(private val persistentZoneStorage: PersistentZoneStorage, override val ctx: LoggingContext) :
    RpcUserFunction<UpdateSubzoneNetworkParametersRequestV1>, ENMLoggable {

    override val requestClazz: Class<UpdateSubzoneNetworkParametersRequestV1> = UpdateSubzoneNetworkParametersRequestV1::class.java

    override fun handle(
        authenticationToken: String,
        userInfo: UserInfo,
        request: UpdateSubzoneNetworkParametersRequestV1
    ): UpdateSubzoneNetworkParametersResponseV1 {
        val subZoneId = request.subZoneId

        val networkParametersString = request.networkParameters

        val configUtils = ZoneRpcFunctionUtils
        // configName is used both in the parse call and as the prefix of the parse error message.
        val configName = "Network Parameters"
        val config = try {
            // The string is parsed against the UserNetworkParametersConfig class, with ctx for
            // logging and "password" passed as the password property name.
            configUtils.parseConfigString(networkParametersString, UserNetworkParametersConfig::class, ctx, configName,
                passwordProperty = "password")
        } catch (e: ConfigParsingException) {
            // A ConfigParsingException becomes a content error. For example, its message reads
            // "Network Parameters failed parsing: " followed by the cause's message.
            throw RPCContentException("$configName failed parsing: ${e.message}", AdminRpcErrors.ZONE_SERVICE_CONFIG_PARSING_FAILED)
        }

        // The cast throws ClassCastException, not an RPC content error, if the parser returns any
        // other type.
        val networkParameters = config as UserNetworkParametersConfig

        try {
            // fromUserConfig turns the parsed user config into the entity form that storage saves
            // against the subzone id.
            persistentZoneStorage.saveSubzoneNetworkParameters(subZoneId, NetworkParametersConfigEntity.fromUserConfig(networkParameters))
        } catch (e: SubzoneNotFoundException) {
            throw RPCContentException(e.message.toString(), AdminRpcErrors.ZONE_SERVICE_SUBZONE_NOT_FOUND)
        }

        return UpdateSubzoneNetworkParametersResponseV1()
    }

    override val name: String = "v1/ZoneService:UpdateNetworkParameters"

    /**
     * The subzone id, as text, names the object this request acts on.
     */
    override fun getObj(request: UpdateSubzoneNetworkParametersRequestV1) = request.subZoneId.toString()

    override val permission = "Zone/UpdateNetworkParameters"
}
