/*
 * RPC function that returns the status of one certificate signing request, looked up by its
 * request id in the task of the storage's CSR signing process. The response holds that status. If
 * no CSR process is set up, an RPCContentException with the not-found error code is thrown
 * instead.
 */
package com.r3.enm.services.signer.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.corda.networkmanage.signer.process.SignerProcessStorage
import com.r3.enm.admin.api.FetchCSRSigningStatusRequestV1
import com.r3.enm.admin.api.FetchCSRSigningStatusResponseV1
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.nsconfig.user.signingservice.SigningType
import com.r3.enm.services.signer.process.CsrSigningTask

class GetCertificateSigningRequestStatusV1(private val signerProcessStorage: SignerProcessStorage) : RpcUserFunction<FetchCSRSigningStatusRequestV1> {
    /**
     * The same object string is returned for every request.
     */
    override fun getObj(request: FetchCSRSigningStatusRequestV1) = "global"

    override val requestClazz: Class<FetchCSRSigningStatusRequestV1> = FetchCSRSigningStatusRequestV1::class.java

    override val name: String = "v1/Signer:FetchCSRSigningStatusRequest"

    override val permission: String = "Signer/GetCsrs"

    override fun handle(authenticationToken: String, userInfo: UserInfo, request: FetchCSRSigningStatusRequestV1): FetchCSRSigningStatusResponseV1 {
        return signerProcessStorage.getSigner(SigningType.CSR)?.let {
            // The CSR process's task is cast to CsrSigningTask; an unknown request id gives a null
            // status from getRequestStatus, which the response carries as null rather than as an
            // error.
            val requestStatus = (it.signingTask as CsrSigningTask).getRequestStatus(request.requestId)
            FetchCSRSigningStatusResponseV1(requestStatus?.status)
        } ?: throw RPCContentException("No ${SigningType.CSR} type signing process set up",
                AdminRpcErrors.SIGNER_SIGNING_PROCESS_NOT_FOUND)
    }
}
