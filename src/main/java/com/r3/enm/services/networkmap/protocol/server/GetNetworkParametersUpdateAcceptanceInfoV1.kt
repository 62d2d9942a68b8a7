/*
 * Returns one page of nodes filtered by whether they accepted a given parameters update, with each
 * node's info converted to JSON. The request's hash string is parsed first, so a malformed hash is
 * rejected before storage is queried. Storage then selects by the accepted flag, hash, page size
 * and page number. Each of the two failure points maps to its own admin error code.
 */
package com.r3.enm.services.networkmap.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.GetNetworkParametersUpdateAcceptanceInfoRequestV1
import com.r3.enm.admin.api.GetNetworkParametersUpdateAcceptanceInfoResponseV1
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.admin.api.model.NodeInfoJson
import com.r3.enm.nspersistence.NodeInfoStorage
import com.r3.enm.nspersistence.impl.ParametersUpdateNotFoundException

import net.corda.core.crypto.SecureHash

class GetNetworkParametersUpdateAcceptanceInfoV1(private val nodeInfoStorage: NodeInfoStorage,
                                                 private val objId: String) : RpcUserFunction<GetNetworkParametersUpdateAcceptanceInfoRequestV1> {

    override val requestClazz: Class<GetNetworkParametersUpdateAcceptanceInfoRequestV1> = GetNetworkParametersUpdateAcceptanceInfoRequestV1::class.java
    override val name: String = "v1/NetworkMap:GetNetworkParametersUpdateAcceptanceInfo"
    override val permission: String = "NetworkMap/GetNetworkParametersUpdateAcceptance"
    override fun getObj(request: GetNetworkParametersUpdateAcceptanceInfoRequestV1): String = objId

    override fun handle(authenticationToken: String, userInfo: UserInfo, request: GetNetworkParametersUpdateAcceptanceInfoRequestV1): GetNetworkParametersUpdateAcceptanceInfoResponseV1 {
        val parametersUpdateHash = try {
            // SecureHash.parse signals malformed text with IllegalArgumentException, and that
            // message is folded into the RPC error text.
            SecureHash.parse(request.parametersUpdateHash)
        } catch (e: IllegalArgumentException) {
            throw RPCContentException("Network Parameters hash parsing failed: ${e.message}",
                    AdminRpcErrors.NETWORK_MAP_HASH_PARSING_FAILED)
        }

        val nodesWithParametersUpdate = try {
            // The accepted flag, page size and page number are forwarded unchecked, so any range
            // or default handling is left to storage.
            nodeInfoStorage.getNodesWithParametersUpdate(request.accepted,
                    parametersUpdateHash, request.pageSize, request.pageNumber)
        } catch (e: ParametersUpdateNotFoundException) {
            // An unknown update hash becomes the same PARAMETERS_UPDATE_NOT_FOUND code that the
            // execute function uses.
            throw RPCContentException(e.message, AdminRpcErrors.NETWORK_MAP_PARAMETERS_UPDATE_NOT_FOUND)
        }

        return GetNetworkParametersUpdateAcceptanceInfoResponseV1(
                nodesWithParametersUpdate.map {
                    // Only the second element of each pair is converted to JSON; the first is kept
                    // as is, and the list order from storage is preserved.
                    it.first to NodeInfoJson.fromNodeInfo(it.second)
                })
    }
}
