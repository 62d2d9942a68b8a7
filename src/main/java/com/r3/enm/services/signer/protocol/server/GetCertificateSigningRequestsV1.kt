/*
 * Serves an RPC call that lists approved certificate signing requests: handle delegates to a
 * companion function that finds the CSR signer process, opens its remote repository, reads the
 * approved requests and maps each to CertificateSigningRequestJson. A missing signer process and
 * repository failures both surface as RPCContentException, with distinct AdminRpcErrors codes. The
 * companion function needs only a SignerProcessStorage, so it can be called without an RPC
 * request.
 */
package com.r3.enm.services.signer.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.corda.networkmanage.signer.process.SignerProcessStorage
import com.r3.enm.admin.api.GetCertificateSigningRequestsRequestV1
import com.r3.enm.admin.api.GetCertificateSigningRequestsResponseV1
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.admin.api.model.CertificateSigningRequestJson
import com.r3.enm.nsconfig.user.signingservice.SigningType
import com.r3.enm.nsrepository.exception.RepositoryException
import com.r3.enm.nsrepository.remote.RemoteCertificateSigningRequestRepository
import com.r3.enm.services.signer.process.CsrSigningTask

/**
 * Fetches approved certificate signing requests.
 */
class GetCertificateSigningRequestsV1(private val signerProcessStorage: SignerProcessStorage) : RpcUserFunction<GetCertificateSigningRequestsRequestV1> {
    override val requestClazz: Class<GetCertificateSigningRequestsRequestV1> = GetCertificateSigningRequestsRequestV1::class.java
    override val name: String = "v1/Signer:GetCertificateSigningRequests"
    override val permission: String  = "Signer/GetCsrs"

    /**
     * Returns the same constant for every request and ignores the request's contents.
     */
    override fun getObj(request: GetCertificateSigningRequestsRequestV1): String = "global"

    override fun handle(authenticationToken: String, userInfo: UserInfo, request: GetCertificateSigningRequestsRequestV1): GetCertificateSigningRequestsResponseV1 {
        val requests = getCertificateSigningRequests(signerProcessStorage)
        return GetCertificateSigningRequestsResponseV1(requests)
    }

    companion object {
        fun getCertificateSigningRequests(signerProcessStorage: SignerProcessStorage): List<CertificateSigningRequestJson>? {
            try {
                val signer = signerProcessStorage.getSigner(SigningType.CSR)
                // With no CSR signer, let and map are both skipped and the elvis below throws; a
                // null from the let block ends the same way.
                val requests = signer?.let {
                    // This unchecked cast throws ClassCastException if the CSR signer holds
                    // another task type.
                    val signingTask = it.signingTask as CsrSigningTask
                    val remoteRepository = signingTask.makeRemoteRepository(true) as RemoteCertificateSigningRequestRepository
                    // use closes the repository once reading finishes, even when
                    // retrieveApprovedRequests throws.
                    remoteRepository.use { it.retrieveApprovedRequests() }
                }?.map {
                    CertificateSigningRequestJson.fromCertificateSigningRequest(it)
                } ?: throw RPCContentException("No ${SigningType.CSR} type signing process set up", AdminRpcErrors.SIGNER_SIGNING_PROCESS_NOT_FOUND)
                return requests
            } catch (e: RepositoryException) {
                throw RPCContentException("CSR material source unreachable: ${e.message}", AdminRpcErrors.SIGNER_SIGNABLE_MATERIAL_SOURCE_UNREACHABLE)
            }
        }
    }
}
