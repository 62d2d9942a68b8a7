/*
 * Fetches the latest unsigned network map of a subzone for an RPC caller. The companion helper
 * finds the subzone's NETWORK_MAP signing process, opens a remote repository from its signing
 * task, reads the map and closes the repository. Both handle and GetSubzoneMaterialV1 call this
 * helper.
 */
package com.r3.enm.services.signer.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.corda.networkmanage.signer.process.SignerProcessStorage
import com.r3.enm.admin.api.GetUnsignedNetworkMapRequestV1
import com.r3.enm.admin.api.GetUnsignedNetworkMapResponseV1
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.errors.AdminRpcErrors.SIGNER_SIGNABLE_MATERIAL_SOURCE_UNREACHABLE
import com.r3.enm.admin.api.errors.AdminRpcErrors.SIGNER_SIGNING_PROCESS_NOT_FOUND
import com.r3.enm.admin.api.model.NetworkMapJson
import com.r3.enm.nsconfig.user.signingservice.SigningType.NETWORK_MAP
import com.r3.enm.nsrepository.exception.RepositoryException
import com.r3.enm.nsrepository.remote.RemoteNetworkMapRepository
import com.r3.enm.services.signer.process.NetworkMapSigningTask
import net.corda.nodeapi.internal.network.NetworkMap

@Suppress("Unused")
class GetUnsignedNetworkMapV1(private val signerProcessStorage: SignerProcessStorage) : RpcUserFunction<GetUnsignedNetworkMapRequestV1> {
    override val requestClazz: Class<GetUnsignedNetworkMapRequestV1> = GetUnsignedNetworkMapRequestV1::class.java
    override val name: String = "v1/Signer:GetUnsignedNetworkMap"
    override val permission: String = "Signer/GetUnsignedNetworkMap"

    companion object {
        fun getUnsignedNetworkMap(signerProcessStorage: SignerProcessStorage, subZoneId: Long): NetworkMap? {
            try {
                // A missing signer is reported as SIGNER_SIGNING_PROCESS_NOT_FOUND rather than as
                // a null result.
                val signer = signerProcessStorage.getSigner(NETWORK_MAP, subZoneId) ?: throw RPCContentException(
                        "No $NETWORK_MAP type signing process set up",
                        SIGNER_SIGNING_PROCESS_NOT_FOUND
                )
                // Assumes the signing task is a NetworkMapSigningTask whose repository is a
                // RemoteNetworkMapRepository. Any other type throws ClassCastException, which the
                // catch below does not map.
                val repo =
                        (signer.signingTask as NetworkMapSigningTask).makeRepository(true) as RemoteNetworkMapRepository
                // use closes the repository even when the read throws. A null latest map gives a
                // null result instead of an error.
                return repo.use { it.getLatestUnsignedNetworkMap() }?.publicNetworkMap
            } catch (e: RepositoryException) {
                // Any RepositoryException from opening or reading the repository becomes
                // SIGNER_SIGNABLE_MATERIAL_SOURCE_UNREACHABLE, keeping the original message.
                throw RPCContentException("Network Map material source unreachable: ${e.message}", SIGNER_SIGNABLE_MATERIAL_SOURCE_UNREACHABLE)
            }

        }
    }

    override fun getObj(request: GetUnsignedNetworkMapRequestV1) = "global"

    override fun handle(authenticationToken: String, userInfo: UserInfo, request: GetUnsignedNetworkMapRequestV1): GetUnsignedNetworkMapResponseV1 {
        val networkMap = getUnsignedNetworkMap(signerProcessStorage, request.subZoneId)
        return GetUnsignedNetworkMapResponseV1(
                NetworkMapJson.fromNetworkMap(networkMap)
        )
    }

}
