/*
 * Exposes CRL signing as an RPC user function. It finds the signing process registered for the CRL
 * type, has its task sign the requested CRL hash for the calling user, and builds a response from
 * the result. Signing, repository and plugin-terminal failures are rethrown as
 * RPCContentException, each with its own AdminRpcErrors code. A SigningDelayedException is not
 * treated as a failure: its request id is returned so the caller can poll for the result later.
 */
package com.r3.enm.services.signer.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.corda.networkmanage.common.signer.SigningDelayedException
import com.r3.corda.networkmanage.common.signer.SigningException
import com.r3.corda.networkmanage.signer.process.SignerProcessStorage
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.SignCertificateRevocationListRequestV1
import com.r3.enm.admin.api.SignCertificateRevocationListResponseV1
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.nsconfig.user.signingservice.SigningType
import com.r3.enm.nsrepository.exception.RepositoryException
import com.r3.enm.services.signer.process.CrlSigningTask
import com.r3.enm.signingpluginapi.common.SigningServicePluginTerminalException

class SignCertificateRevocationListV1(private val signerProcessStorage: SignerProcessStorage) : RpcUserFunction<SignCertificateRevocationListRequestV1> {
    override val requestClazz = SignCertificateRevocationListRequestV1::class.java
    override val name = "v1/Signer:SignCertificateRevocationList"

    /**
     * Every request maps to the same fixed object string, whatever hash it carries.
     */
    override fun getObj(request: SignCertificateRevocationListRequestV1): String {
        return "global"
    }

    override val permission = "Signer/SignCrl"

    override fun handle(authenticationToken: String, userInfo: UserInfo, request: SignCertificateRevocationListRequestV1): SignCertificateRevocationListResponseV1 {
        // This stays null when signing is delayed, and it is only read on the success path.
        var revocationStatus: String? = null
        var message: String?
        var requestId: String? = null
        try {
            // If no CRL signing process is registered, getSigner returns null and this raises the
            // not-found error.
            val signer = signerProcessStorage.getSigner(SigningType.CRL) ?: throw RPCContentException("No ${SigningType.CRL} type signing process set up", AdminRpcErrors.SIGNER_SIGNING_PROCESS_NOT_FOUND)
            // The cast expects a CrlSigningTask. Any other task type throws ClassCastException,
            // which none of the catch blocks below handle.
            revocationStatus = (signer.signingTask as CrlSigningTask).sign(request.crlHash, userInfo)
        } catch (e: SigningException) {
            message = "Error during CRL signing: ${e.message}"
            throw RPCContentException(message, AdminRpcErrors.SIGNER_SIGNING_FAILED)
        } catch (e: RepositoryException) {
            message = "CRL material source unreachable: ${e.message}"
            throw RPCContentException(message, AdminRpcErrors.SIGNER_SIGNABLE_MATERIAL_SOURCE_UNREACHABLE)
        } catch (e: SigningServicePluginTerminalException) {
            message = "CRL Plugin threw terminal exception: ${e.message}"
            throw RPCContentException(message, AdminRpcErrors.SIGNER_SIGNING_PLUGIN_ERROR)
        } catch (e: SigningDelayedException) {
            // A delay is recorded instead of rethrown, so control falls through to the pending
            // response.
            requestId = e.requestId
        }

        // A non-null requestId selects the pending response, which carries that id. Otherwise the
        // signing status is appended to the success text and the id is left empty.
        return requestId?.let {
            SignCertificateRevocationListResponseV1("Request is still pending, use the key below to retrieve its status.", requestId)
        } ?: SignCertificateRevocationListResponseV1("Successfully signed request. $revocationStatus", "")
    }
}
