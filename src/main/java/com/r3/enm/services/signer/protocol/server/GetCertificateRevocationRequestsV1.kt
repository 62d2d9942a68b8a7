/*
 * RPC function that lists the approved certificate revocation requests of the CRL signing process.
 * The companion method opens the CRL task's revocation-request repository, reads the approved
 * requests, closes the repository through use, and converts each one to
 * CertificateRevocationRequestJson. handle only wraps that list in the response. A missing CRL
 * process and a repository failure both surface as RPCContentException, each with its own error
 * code.
 */
package com.r3.enm.services.signer.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.corda.networkmanage.signer.process.SignerProcessStorage
import com.r3.enm.admin.api.GetCertificateRevocationRequestsRequestV1
import com.r3.enm.admin.api.GetCertificateRevocationRequestsResponseV1
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.admin.api.model.CertificateRevocationRequestJson
import com.r3.enm.nsconfig.user.signingservice.SigningType
import com.r3.enm.nsrepository.exception.RepositoryException
import com.r3.enm.services.signer.process.CrlSigningTask

class GetCertificateRevocationRequestsV1(private val signerProcessStorage: SignerProcessStorage) : RpcUserFunction<GetCertificateRevocationRequestsRequestV1> {
    companion object {
        /**
         * Because it sits in the companion, it can be called with just a storage and no instance.
         */
        fun getCertificateRevocationRequests(signerProcessStorage: SignerProcessStorage): List<CertificateRevocationRequestJson>? {
            return try {
                val signer = signerProcessStorage.getSigner(SigningType.CRL)
                if (signer != null) {
                    val signingTask = signer.signingTask as CrlSigningTask
                    // use closes the repository even when the read throws.
                    signingTask.makeCrrRepository(true).use {
                        it.getApprovedRevocationRequests()
                    }?.map { crr -> CertificateRevocationRequestJson.fromCertificateRevocationRequest(crr) }
                } else {
                    // Both this null and a null list from the repository reach the elvis below.
                    // For example, a CRL process whose repository returns null, rather than an
                    // empty list, still raises the not-found error.
                    null
                } ?: throw RPCContentException("No ${SigningType.CRL} type signing process set up",
                        AdminRpcErrors.SIGNER_SIGNING_PROCESS_NOT_FOUND)
            } catch (e: RepositoryException) {
                // A RepositoryException from opening or reading the repository becomes an
                // unreachable-source error that carries the original message.
                throw RPCContentException("CRR material source unreachable: ${e.message}",
                        AdminRpcErrors.SIGNER_SIGNABLE_MATERIAL_SOURCE_UNREACHABLE)
            }
        }
    }

    /**
     * The same object string is returned for every request.
     */
    override fun getObj(request: GetCertificateRevocationRequestsRequestV1) = "global"

    override val requestClazz: Class<GetCertificateRevocationRequestsRequestV1> = GetCertificateRevocationRequestsRequestV1::class.java

    override val name: String = "v1/Signer:GetCertificateRevocationRequests"

    override val permission: String = "Signer/GetCrrs"

    override fun handle(authenticationToken: String, userInfo: UserInfo, request: GetCertificateRevocationRequestsRequestV1): GetCertificateRevocationRequestsResponseV1 {
        val requests = getCertificateRevocationRequests(signerProcessStorage)
        return GetCertificateRevocationRequestsResponseV1(requests)
    }
}
