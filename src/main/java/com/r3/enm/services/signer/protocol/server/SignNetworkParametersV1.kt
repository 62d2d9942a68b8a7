/*
 * Exposes network-parameters signing for one sub-zone as an RPC user function. It finds the
 * NETWORK_PARAMETERS signing process for the request's sub-zone and has its task sign the
 * requested parameters hash, ignoring any return value. Signing, repository and plugin-terminal
 * failures are rethrown as RPCContentException with separate AdminRpcErrors codes. A
 * SigningDelayedException instead produces a pending response holding the request id the caller
 * uses to check status later.
 */
package com.r3.enm.services.signer.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.corda.networkmanage.common.signer.SigningDelayedException
import com.r3.corda.networkmanage.common.signer.SigningException
import com.r3.corda.networkmanage.signer.process.SignerProcessStorage
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.SignNetworkParametersRequestV1
import com.r3.enm.admin.api.SignNetworkParametersResponseV1
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.nsconfig.user.signingservice.SigningType
import com.r3.enm.nsrepository.exception.RepositoryException
import com.r3.enm.services.signer.process.NetworkParametersSigningTask
import com.r3.enm.signingpluginapi.common.SigningServicePluginTerminalException

class SignNetworkParametersV1(private val signerProcessStorage: SignerProcessStorage) : RpcUserFunction<SignNetworkParametersRequestV1> {
    override val requestClazz = SignNetworkParametersRequestV1::class.java
    override val name = "v1/Signer:SignNetworkParameters"

    /**
     * Every request maps to the same fixed object string, regardless of sub-zone or hash.
     */
    override fun getObj(request: SignNetworkParametersRequestV1): String {
        return "global"
    }

    override val permission = "Signer/SignNetworkParameters"

    override fun handle(authenticationToken: String, userInfo: UserInfo, request: SignNetworkParametersRequestV1): SignNetworkParametersResponseV1 {
        var requestId: String? = null
        var message: String?
        try {
            // The signing process is chosen by both type and sub-zone. A null result becomes the
            // not-found error.
            val signer = signerProcessStorage.getSigner(SigningType.NETWORK_PARAMETERS, request.subZoneId) ?: throw RPCContentException("No ${SigningType.NETWORK_PARAMETERS} type signing process set up", AdminRpcErrors.SIGNER_SIGNING_PROCESS_NOT_FOUND)
            (signer.signingTask as NetworkParametersSigningTask).sign(request.networkParametersHash)
        } catch (e: SigningException) {
            message = "Error during Network Parameters signing: ${e.message}"
            throw RPCContentException(message, AdminRpcErrors.SIGNER_SIGNING_FAILED)
        } catch (e: RepositoryException) {
            message = "Network Parameters material source unreachable: ${e.message}"
            throw RPCContentException(message, AdminRpcErrors.SIGNER_SIGNABLE_MATERIAL_SOURCE_UNREACHABLE)
        } catch (e: SigningServicePluginTerminalException) {
            message =  "CRL Plugin threw terminal exception: ${e.message}"
            throw RPCContentException(message, AdminRpcErrors.SIGNER_SIGNING_PLUGIN_ERROR)
        } catch (e: SigningDelayedException) {
            // The delay is not an error: the id is kept and control falls through to the return.
            requestId = e.requestId
        }
        // A non-null requestId selects the pending response carrying it. Otherwise the success
        // response is returned with an empty id.
        return requestId?.let {
            SignNetworkParametersResponseV1("Request is still pending, use the key below to retrieve its status.", requestId)
        }?: SignNetworkParametersResponseV1("Successfully signed request", "")

    }
}
