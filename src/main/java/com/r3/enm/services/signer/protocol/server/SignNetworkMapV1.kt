/*
 * Exposes network-map signing for one sub-zone as an RPC user function. It finds the NETWORK_MAP
 * signing process for the request's sub-zone and has its task sign the requested network map hash.
 * The value returned by sign is ignored. The outcome is one of three things: success, pending (a
 * SigningDelayedException that carries a request id), or an RPCContentException whose code depends
 * on which failure was caught.
 */
package com.r3.enm.services.signer.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.corda.networkmanage.common.signer.SigningDelayedException
import com.r3.corda.networkmanage.common.signer.SigningException
import com.r3.corda.networkmanage.signer.process.SignerProcessStorage
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.SignNetworkMapRequestV1
import com.r3.enm.admin.api.SignNetworkMapResponseV1
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.nsconfig.user.signingservice.SigningType
import com.r3.enm.nsrepository.exception.RepositoryException
import com.r3.enm.services.signer.process.NetworkMapSigningTask
import com.r3.enm.signingpluginapi.common.SigningServicePluginTerminalException

class SignNetworkMapV1(private val signerProcessStorage: SignerProcessStorage) : RpcUserFunction<SignNetworkMapRequestV1> {
    override val requestClazz = SignNetworkMapRequestV1::class.java
    override val name = "v1/Signer:SignNetworkMap"

    /**
     * Every request maps to the same fixed object string, regardless of sub-zone.
     */
    override fun getObj(request: SignNetworkMapRequestV1): String {
        return "global"
    }

    override val permission = "Signer/SignNetworkMap"

    override fun handle(authenticationToken: String, userInfo: UserInfo, request: SignNetworkMapRequestV1): SignNetworkMapResponseV1  {
        var requestId: String? = null
        var message: String?
        try {
            // The lookup passes the request's sub-zone along with the type. A null result becomes
            // the not-found error.
            val signer = signerProcessStorage.getSigner(SigningType.NETWORK_MAP, request.subZoneId) ?: throw RPCContentException("No ${SigningType.NETWORK_MAP} type signing process set up", AdminRpcErrors.SIGNER_SIGNING_PROCESS_NOT_FOUND)
            (signer.signingTask as NetworkMapSigningTask).sign(request.networkMapHash)
        } catch (e: SigningException) {
            message = "Error during Network Map signing: ${e.message}"
            throw RPCContentException(message, AdminRpcErrors.SIGNER_SIGNING_FAILED)
        } catch (e: RepositoryException) {
            message = "Network Map material source unreachable: ${e.message}"
            throw RPCContentException(message, AdminRpcErrors.SIGNER_SIGNABLE_MATERIAL_SOURCE_UNREACHABLE)
        } catch (e: SigningServicePluginTerminalException) {
            message =  "CRL Plugin threw terminal exception: ${e.message}"
            throw RPCContentException(message, AdminRpcErrors.SIGNER_SIGNING_PLUGIN_ERROR)
        } catch (e: SigningDelayedException) {
            // The delay is recorded, not rethrown, so the method returns a pending response
            // instead of failing.
            requestId = e.requestId
        }

        // A captured requestId yields the pending response with that id. Otherwise the success
        // response is returned with an empty id.
        return requestId?.let {
            SignNetworkMapResponseV1("Request is still pending, use the key below to retrieve its status.", requestId)
        } ?:
            SignNetworkMapResponseV1("Successfully signed request", "")
    }
}
