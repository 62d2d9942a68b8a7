/*
 * Fetches the latest unsigned network parameters of a subzone, with their parameters update, for
 * an RPC caller. The companion helper locates the subzone's NETWORK_PARAMETERS signing process,
 * opens a remote repository from its task, reads the latest data and closes the repository. handle
 * converts that data into JSON models, and GetSubzoneMaterialV1 reuses the helper and the same
 * conversion.
 */
package com.r3.enm.services.signer.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.corda.networkmanage.signer.process.SignerProcessStorage
import com.r3.enm.admin.api.GetUnsignedNetworkParametersRequestV1
import com.r3.enm.admin.api.GetUnsignedNetworkParametersResponseV1
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.errors.AdminRpcErrors.SIGNER_SIGNABLE_MATERIAL_SOURCE_UNREACHABLE
import com.r3.enm.admin.api.errors.AdminRpcErrors.SIGNER_SIGNING_PROCESS_NOT_FOUND
import com.r3.enm.admin.api.model.NetworkParametersJson
import com.r3.enm.admin.api.model.ParametersUpdateJson
import com.r3.enm.nsconfig.user.signingservice.SigningType.NETWORK_PARAMETERS
import com.r3.enm.nsrepository.exception.RepositoryException
import com.r3.enm.nsrepository.remote.RemoteNetworkMapRepository
import com.r3.enm.services.signer.process.NetworkParametersSigningTask
import com.r3.enm.servicesapi.networkmap.payload.UnsignedNetworkParametersData

@Suppress("Unused")
class GetUnsignedNetworkParametersV1(private val signerProcessStorage: SignerProcessStorage) : RpcUserFunction<GetUnsignedNetworkParametersRequestV1> {
    override val requestClazz: Class<GetUnsignedNetworkParametersRequestV1> = GetUnsignedNetworkParametersRequestV1::class.java
    override val name: String = "v1/Signer:GetUnsignedNetworkParameters"
    override val permission: String = "Signer/GetUnsignedNetworkParams"

    companion object {
        fun getUnsignedNetworkParameters(signerProcessStorage: SignerProcessStorage, subZoneId: Long): UnsignedNetworkParametersData? {
            try {
                // Without a signer for this type and subzone the call fails with
                // SIGNER_SIGNING_PROCESS_NOT_FOUND; this case is not treated as absent material.
                val signer = signerProcessStorage.getSigner(
                        NETWORK_PARAMETERS, subZoneId) ?: throw RPCContentException(
                        "No $NETWORK_PARAMETERS type signing process set up",
                        SIGNER_SIGNING_PROCESS_NOT_FOUND
                )
                // The cast needs a NetworkParametersSigningTask that produces a
                // RemoteNetworkMapRepository. A mismatch throws ClassCastException, which is not
                // caught here.
                val repo =
                        (signer.signingTask as NetworkParametersSigningTask).makeRepository(true) as RemoteNetworkMapRepository
                // use closes the repository whether or not the read succeeds. The data is returned
                // unconverted and may be null.
                return repo.use { it.getLatestUnsignedNetworkParameters() }
            } catch (e: RepositoryException) {
                // Only RepositoryException is remapped, to
                // SIGNER_SIGNABLE_MATERIAL_SOURCE_UNREACHABLE with its message appended.
                throw RPCContentException("Network Parameters material source unreachable: ${e.message}", SIGNER_SIGNABLE_MATERIAL_SOURCE_UNREACHABLE)
            }
        }
    }

    override fun getObj(request: GetUnsignedNetworkParametersRequestV1) = "global"

    override fun handle(authenticationToken: String, userInfo: UserInfo, request: GetUnsignedNetworkParametersRequestV1): GetUnsignedNetworkParametersResponseV1 {
        val subZoneId = request.subZoneId
        // Both JSON values come from the same data object, so they are either both set or both
        // null. For example, when no unsigned parameters exist, the helper returns null, the elvis
        // supplies (null, null) and the response carries neither.
        val pair = getUnsignedNetworkParameters(signerProcessStorage, subZoneId)?.let { unsignedNetworkParams ->
            NetworkParametersJson.fromNetworkParameters(unsignedNetworkParams.networkParameters) to
                    ParametersUpdateJson.fromParametersUpdate(unsignedNetworkParams.parametersUpdate)
        } ?: null to null
        val networkParameters = pair.first
        val parametersUpdate = pair.second
        return GetUnsignedNetworkParametersResponseV1(networkParameters, parametersUpdate)
    }

}
