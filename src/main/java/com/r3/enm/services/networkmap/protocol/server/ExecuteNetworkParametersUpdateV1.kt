/*
 * Runs the scheduled network parameters update on behalf of the calling user, then invokes every
 * registered network map cache refresh callback. Three known failures from the update handler
 * become RPCContentException, each with its own admin error code and the original message. Any
 * other exception propagates unchanged. Because the refreshes sit after the try block, they run
 * only when processing returns normally, so caches are never rebuilt after a failed or rejected
 * update.
 */
package com.r3.enm.services.networkmap.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.ExecuteNetworkParametersUpdateRequestV1
import com.r3.enm.admin.api.ExecuteNetworkParametersUpdateResponseV1
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.services.identitymanager.NetworkParametersCmd
import com.r3.enm.services.identitymanager.NetworkParametersUpdateHandler
import com.r3.enm.services.identitymanager.NoScheduledParametersUpdateException
import com.r3.enm.services.identitymanager.ParametersNotSignedException
import com.r3.enm.services.identitymanager.UpdateDeadlineNotReachedException

/**
 * The refresh callbacks run in list order, and an empty list means no cache is rebuilt; objId is
 * the fixed object reported by getObj whatever the request holds.
 */
class ExecuteNetworkParametersUpdateV1(private val paramsUpdateHandler: NetworkParametersUpdateHandler,
                                       private val refreshNetworkMapCacheMethods: List<() -> Unit>,
                                       private val objId: String
) : RpcUserFunction<ExecuteNetworkParametersUpdateRequestV1> {
    override val requestClazz: Class<ExecuteNetworkParametersUpdateRequestV1> = ExecuteNetworkParametersUpdateRequestV1::class.java
    override val name: String = "v1/NetworkMap:ExecuteNetworkParametersUpdate"
    override val permission: String = "NetworkMap/ExecuteNetworkParametersUpdate"
    override fun getObj(request: ExecuteNetworkParametersUpdateRequestV1): String = objId

    override fun handle(authenticationToken: String, userInfo: UserInfo, request: ExecuteNetworkParametersUpdateRequestV1): ExecuteNetworkParametersUpdateResponseV1 {
        try {
            // The request carries nothing that is used here, so every call issues the same FlagDay
            // command, passing only the caller's UserInfo along.
            paramsUpdateHandler.processNetworkParameters(NetworkParametersCmd.FlagDay, userInfo)
        } catch (e: NoScheduledParametersUpdateException) {
            // Each catch keeps the handler's message and attaches a distinct error code, so
            // clients can tell a missing update, an early call and unsigned parameters apart.
            throw RPCContentException(e.message, AdminRpcErrors.NETWORK_MAP_PARAMETERS_UPDATE_NOT_FOUND)
        } catch (e: UpdateDeadlineNotReachedException) {
            throw RPCContentException(e.message, AdminRpcErrors.NETWORK_MAP_UPDATE_DEADLINE_NOT_REACHED)
        } catch (e: ParametersNotSignedException) {
            throw RPCContentException(e.message, AdminRpcErrors.NETWORK_MAP_PARAMETERS_NOT_SIGNED)
        }

        // The new parameters are active now, so the cached network maps have to be rebuilt
        refreshNetworkMapCacheMethods.forEach { refreshMethod ->
            refreshMethod()
        }

        // An empty response signals success, since reaching this line means both the update and
        // all refreshes returned normally.
        return ExecuteNetworkParametersUpdateResponseV1()
    }
}
