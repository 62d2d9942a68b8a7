/*
 * Exposes batch CSR signing as an RPC user function. It finds the CSR signing process, passes the
 * requested ids to its task as a set, and reduces each entry of the returned map to a pair of
 * requestId strings. A non-empty map means some requests are pending, and those ids go back to the
 * caller for polling. An empty map means every request was signed. Signing, repository and
 * plugin-terminal failures become RPCContentException with distinct codes. There is no
 * SigningDelayedException handler here, because pending work is reported through the returned map.
 */
package com.r3.enm.services.signer.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.corda.networkmanage.common.signer.SigningException
import com.r3.corda.networkmanage.signer.process.SignerProcessStorage
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.SignCertificateSigningRequestsRequestV1
import com.r3.enm.admin.api.SignCertificateSigningRequestsResponseV1
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.nsconfig.user.signingservice.SigningType
import com.r3.enm.nsrepository.exception.RepositoryException
import com.r3.enm.services.signer.process.CsrSigningTask
import com.r3.enm.signingpluginapi.common.SigningServicePluginTerminalException

class SignCertificateSigningRequestsV1(private val signerProcessStorage: SignerProcessStorage) : RpcUserFunction<SignCertificateSigningRequestsRequestV1> {
    override val requestClazz = SignCertificateSigningRequestsRequestV1::class.java
    override val name = "v1/Signer:SignCertificateRevocationRequests"

    override fun getObj(request: SignCertificateSigningRequestsRequestV1): String {
        return "global"
    }

    override val permission = "Signer/SignCsrs"

    override fun handle(authenticationToken: String, userInfo: UserInfo, request: SignCertificateSigningRequestsRequestV1): SignCertificateSigningRequestsResponseV1 {
        var readyToAsyncCheck = emptyMap<String, String>()
        var message: String
        try {
            // A null lookup result becomes the not-found error before any signing is attempted.
            val signer = signerProcessStorage.getSigner(SigningType.CSR)
                    ?: throw RPCContentException("No ${SigningType.CSR} type signing process set up", AdminRpcErrors.SIGNER_SIGNING_PROCESS_NOT_FOUND)
            // toSet removes duplicate ids, so ["a","a","b"] is passed to the task as {"a","b"} and
            // each id is signed once.
            readyToAsyncCheck = (signer.signingTask as CsrSigningTask).sign(request.requestIds.toSet())
                    .map {
                        // The value's requestId must be non-null. A null throws
                        // NullPointerException, which escapes the catch blocks below.
                        it.key.requestId to it.value.requestId!!
                    }.toMap()
        } catch (e: SigningException) {
            message = "Error during CSR signing: ${e.message}"
            throw RPCContentException(message, AdminRpcErrors.SIGNER_SIGNING_FAILED)
        } catch (e: RepositoryException) {
            message = "CSR material source unreachable: ${e.message}"
            throw RPCContentException(message, AdminRpcErrors.SIGNER_SIGNABLE_MATERIAL_SOURCE_UNREACHABLE)
        } catch (e: SigningServicePluginTerminalException) {
            message = "CSR Plugin threw terminal exception: ${e.message}"
            throw RPCContentException(message, AdminRpcErrors.SIGNER_SIGNING_PLUGIN_ERROR)
        }

        // Only the map's emptiness decides the message. Both responses carry the map, and in the
        // success case it is empty.
        return if (readyToAsyncCheck.isNotEmpty()) {
            SignCertificateSigningRequestsResponseV1("Some of the requests are still pending, use the keys below to retrieve their status.", readyToAsyncCheck)
        } else {
            SignCertificateSigningRequestsResponseV1("Successfully signed requests.", readyToAsyncCheck)
        }

    }
}
