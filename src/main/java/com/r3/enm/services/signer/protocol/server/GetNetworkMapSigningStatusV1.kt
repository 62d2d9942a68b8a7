/*
 * Serves an RPC call that reports the signing status of one network map signing request. handle
 * finds the network map signer process for the request's sub-zone, asks its task for the status of
 * the given request ID and wraps that status in the response. A missing signer raises
 * RPCContentException with SIGNER_SIGNING_PROCESS_NOT_FOUND, while a null from getRequestStatus
 * comes back as a null status, not an error.
 */
package com.r3.enm.services.signer.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.corda.networkmanage.signer.process.SignerProcessStorage
import com.r3.enm.admin.api.FetchNetworkMapSigningStatusRequestV1
import com.r3.enm.admin.api.FetchNetworkMapSigningStatusResponseV1
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.nsconfig.user.signingservice.SigningType
import com.r3.enm.services.signer.process.NetworkMapSigningTask
import com.r3.enm.signingpluginapi.common.SigningStatus

/**
 * Fetches the network map signing status message type.
 */
class GetNetworkMapSigningStatusV1(private val signerProcessStorage: SignerProcessStorage) : RpcUserFunction<FetchNetworkMapSigningStatusRequestV1> {
    override val requestClazz: Class<FetchNetworkMapSigningStatusRequestV1> = FetchNetworkMapSigningStatusRequestV1::class.java
    override val name: String = "v1/Signer:FetchNetworkMapSigningStatusRequest"
    /**
     * This is the same permission string that the network parameters status function uses.
     */
    override val permission: String  = "Signer/SignNetworkMap"

    override fun getObj(request: FetchNetworkMapSigningStatusRequestV1): String = "global"

    override fun handle(authenticationToken: String, userInfo: UserInfo, request: FetchNetworkMapSigningStatusRequestV1): FetchNetworkMapSigningStatusResponseV1 {
        // Signers are looked up per sub-zone here, whereas the CSR and CRL functions pass only the
        // signing type.
        val signerProcess = signerProcessStorage.getSigner(SigningType.NETWORK_MAP, request.subZoneId)
                ?: throw RPCContentException("No ${SigningType.NETWORK_MAP} type signing process set up", AdminRpcErrors.SIGNER_SIGNING_PROCESS_NOT_FOUND)
        // The cast throws ClassCastException if the signer holds another task type; the safe call
        // turns a missing request status into null.
        val signingStatus: SigningStatus? = (signerProcess.signingTask as NetworkMapSigningTask).getRequestStatus(request.requestId)?.status
        return FetchNetworkMapSigningStatusResponseV1(signingStatus)
    }
}
