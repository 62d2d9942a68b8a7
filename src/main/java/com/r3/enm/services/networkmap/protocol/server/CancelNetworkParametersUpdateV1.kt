/*
 * Serves an admin RPC that cancels a scheduled network parameters update by passing a CancelUpdate
 * command to the update handler on behalf of the calling user. If the handler reports that nothing
 * is scheduled, the error is rethrown as an RPCContentException with an update-not-found code and
 * the cache refresh callbacks are skipped. Otherwise each callback runs in list order before an
 * empty response is returned.
 */
package com.r3.enm.services.networkmap.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.CancelNetworkParametersUpdateRequestV1
import com.r3.enm.admin.api.CancelNetworkParametersUpdateResponseV1
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.services.identitymanager.NetworkParametersCmd
import com.r3.enm.services.identitymanager.NetworkParametersUpdateHandler
import com.r3.enm.services.identitymanager.NoScheduledParametersUpdateException
import kotlin.Unit

class CancelNetworkParametersUpdateV1(
        private val paramsUpdateHandler: NetworkParametersUpdateHandler,
        private val refreshNetworkMapCacheMethods: List<() -> Unit>,
        private val objId: String) : RpcUserFunction<CancelNetworkParametersUpdateRequestV1> {

    override val requestClazz: Class<CancelNetworkParametersUpdateRequestV1> = CancelNetworkParametersUpdateRequestV1::class.java
    override val name: String = "v1/NetworkMap:CancelNetworkParametersUpdate"
    override val permission: String = "NetworkMap/CancelNetworkParametersUpdate"

    /**
     * The request carries nothing used here; authorisation is keyed to the fixed objId.
     */
    override fun getObj(request: CancelNetworkParametersUpdateRequestV1): String = objId

    override fun handle(authenticationToken: String, userInfo: UserInfo, request: CancelNetworkParametersUpdateRequestV1):
            CancelNetworkParametersUpdateResponseV1 {
        try {
            paramsUpdateHandler.processNetworkParameters(NetworkParametersCmd.CancelUpdate, userInfo)
        } catch (e: NoScheduledParametersUpdateException) {
            throw RPCContentException(
                    e.message,
                    AdminRpcErrors.NETWORK_MAP_PARAMETERS_UPDATE_NOT_FOUND)
        }
        // Reached only after a successful cancel, so the caches reload without the withdrawn
        // update.
        refreshNetworkMapCacheMethods.forEach { it.invoke() }
        return CancelNetworkParametersUpdateResponseV1()
    }

}
