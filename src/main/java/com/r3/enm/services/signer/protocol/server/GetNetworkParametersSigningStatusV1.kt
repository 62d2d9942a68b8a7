/*
 * Serves an RPC call that reports the signing status of one network parameters signing request.
 * handle looks up the network parameters signer for the request's sub-zone, queries its task with
 * the request ID and returns whatever status it finds. If no signer exists, the call fails with
 * RPCContentException and SIGNER_SIGNING_PROCESS_NOT_FOUND; if the task has no status for that ID,
 * the response carries null.
 */
package com.r3.enm.services.signer.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.corda.networkmanage.signer.process.SignerProcessStorage
import com.r3.enm.admin.api.FetchNetworkParametersSigningStatusRequestV1
import com.r3.enm.admin.api.FetchNetworkParametersSigningStatusResponseV1
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.nsconfig.user.signingservice.SigningType
import com.r3.enm.services.signer.process.NetworkParametersSigningTask
import com.r3.enm.signingpluginapi.common.SigningStatus

/**
 * Fetches the network parameters signing status message type.
 */
class GetNetworkParametersSigningStatusV1(private val signerProcessStorage: SignerProcessStorage) : RpcUserFunction<FetchNetworkParametersSigningStatusRequestV1> {
    override val requestClazz: Class<FetchNetworkParametersSigningStatusRequestV1> = FetchNetworkParametersSigningStatusRequestV1::class.java
    override val name: String = "v1/Signer:FetchNetworkParametersSigningStatusRequest"
    /**
     * This reuses the network map signing permission instead of one specific to parameters.
     */
    override val permission: String  = "Signer/SignNetworkMap"

    override fun getObj(request: FetchNetworkParametersSigningStatusRequestV1): String = "global"

    override fun handle(authenticationToken: String, userInfo: UserInfo, request: FetchNetworkParametersSigningStatusRequestV1): FetchNetworkParametersSigningStatusResponseV1 {
        // The sub-zone from the request chooses which network parameters signer answers, so the
        // same request ID can resolve differently per sub-zone.
        val signerProcess = signerProcessStorage.getSigner(SigningType.NETWORK_PARAMETERS, request.subZoneId)
                ?: throw RPCContentException("No ${SigningType.NETWORK_PARAMETERS} type signing process set up", AdminRpcErrors.SIGNER_SIGNING_PROCESS_NOT_FOUND)
        // The cast fails with ClassCastException if the task is not a
        // NetworkParametersSigningTask; the safe call passes a null request status through
        // unchanged.
        val signingStatus: SigningStatus? = (signerProcess.signingTask as NetworkParametersSigningTask).getRequestStatus(request.requestId)?.status
        return FetchNetworkParametersSigningStatusResponseV1(signingStatus)
    }
}
