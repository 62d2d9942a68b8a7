/*
 * RPC function that returns the status of one certificate revocation list signing request, looked
 * up by its request id in the task of the storage's CRL signing process. The response holds that
 * status. If no CRL process is set up, an RPCContentException with the not-found error code is
 * thrown instead.
 */
package com.r3.enm.services.signer.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.corda.networkmanage.signer.process.SignerProcessStorage
import com.r3.enm.admin.api.FetchCRLSigningStatusRequestV1
import com.r3.enm.admin.api.FetchCRLSigningStatusResponseV1
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.nsconfig.user.signingservice.SigningType
import com.r3.enm.services.signer.process.CrlSigningTask

class GetCertificateRevocationListStatusV1(private val signerProcessStorage: SignerProcessStorage) : RpcUserFunction<FetchCRLSigningStatusRequestV1> {
    /**
     * The same object string is returned for every request.
     */
    override fun getObj(request: FetchCRLSigningStatusRequestV1) = "global"

    override val requestClazz: Class<FetchCRLSigningStatusRequestV1> = FetchCRLSigningStatusRequestV1::class.java

    override val name: String = "v1/Signer:FetchCRLSigningStatusRequest"

    override val permission: String = "Signer/GetCrl"

    override fun handle(authenticationToken: String, userInfo: UserInfo, request: FetchCRLSigningStatusRequestV1): FetchCRLSigningStatusResponseV1 {
        return signerProcessStorage.getSigner(SigningType.CRL)?.let {
            // The CRL process's task is cast to CrlSigningTask; an unknown request id gives a null
            // status from getRequestStatus, which the response carries as null rather than as an
            // error.
            val requestStatus = (it.signingTask as CrlSigningTask).getRequestStatus(request.requestId)
            FetchCRLSigningStatusResponseV1(requestStatus?.status)
        } ?: throw RPCContentException("No ${SigningType.CRL} type signing process set up",
                AdminRpcErrors.SIGNER_SIGNING_PROCESS_NOT_FOUND)
    }
}
