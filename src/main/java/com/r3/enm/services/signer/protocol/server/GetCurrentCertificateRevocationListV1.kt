/*
 * Serves an RPC call that returns the current certificate revocation list. A companion function
 * finds the CRL signer process, opens its remote CRL repository and reads the list, and handle
 * turns the result into the response fields. A missing signer and repository failures become
 * RPCContentException, with separate AdminRpcErrors codes.
 */
package com.r3.enm.services.signer.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.corda.networkmanage.signer.process.SignerProcessStorage
import com.r3.enm.admin.api.GetCurrentCertificateRevocationListRequestV1
import com.r3.enm.admin.api.GetCurrentCertificateRevocationListResponseV1
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.nsconfig.user.signingservice.SigningType
import com.r3.enm.nsrepository.exception.RepositoryException
import com.r3.enm.nsrepository.remote.RemoteCertificateRevocationListRepository
import com.r3.enm.services.signer.process.CrlSigningTask

import java.security.cert.X509CRL

import net.corda.core.serialization.serialize

/**
 * Fetches the current revocation list.
 */
class GetCurrentCertificateRevocationListV1(private val signerProcessStorage: SignerProcessStorage) : RpcUserFunction<GetCurrentCertificateRevocationListRequestV1> {
    override val requestClazz: Class<GetCurrentCertificateRevocationListRequestV1> = GetCurrentCertificateRevocationListRequestV1::class.java
    override val name: String = "v1/Signer:GetCertificateRevocationList"
    override val permission: String  = "Signer/GetCrl"

    /**
     * Returns the same constant for every request, whatever the request holds.
     */
    override fun getObj(request: GetCurrentCertificateRevocationListRequestV1): String = "global"

    override fun handle(authenticationToken: String, userInfo: UserInfo, request: GetCurrentCertificateRevocationListRequestV1): GetCurrentCertificateRevocationListResponseV1 {
        val crl = getCertificateRevocationList(signerProcessStorage)
        // X509CRL.getEncoded yields the DER bytes; when there is no CRL, both response fields are
        // null rather than an error being raised.
        val bs = crl?.encoded
        // The hash is taken over the Corda-serialized form of the CRL, not over the DER bytes in
        // bs, so the two fields are computed separately.
        val serializedHash = crl?.serialize()?.hash?.toString()
        return GetCurrentCertificateRevocationListResponseV1(bs, serializedHash)
    }

    companion object {
        fun getCertificateRevocationList(signerProcessStorage: SignerProcessStorage): X509CRL? {
            try {
                // Unlike the CSR function, this one checks for a missing signer before touching
                // the task, using an elvis throw.
                val signer = signerProcessStorage.getSigner(SigningType.CRL)
                        ?: throw RPCContentException("No ${SigningType.CRL} type signing process set up", AdminRpcErrors.SIGNER_SIGNING_PROCESS_NOT_FOUND)
                val signingTask = signer.signingTask as CrlSigningTask
                // This cast throws ClassCastException if the repository factory returns another
                // repository type.
                val remoteRepository = signingTask.makeCrlRepository(true) as RemoteCertificateRevocationListRepository
                // use closes the repository after the read, including when the read throws; a null
                // list passes straight through to handle.
                return remoteRepository.use { it.getCertificateRevocationList() }

            } catch (e: RepositoryException) {
                // The repository's message is embedded so the caller can see why the source could
                // not be reached.
                throw RPCContentException("CRL material source unreachable: ${e.message}", AdminRpcErrors.SIGNER_SIGNABLE_MATERIAL_SOURCE_UNREACHABLE)
            }
        }
    }
}
