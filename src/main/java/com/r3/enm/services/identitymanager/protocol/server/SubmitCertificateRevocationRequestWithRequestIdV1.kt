/*
 * Handles an RPC that asks for revocation of a certificate identified by a CSR request ID. It
 * builds a submission from that ID, the reason and the reporter, and hands it to the optional
 * revocation workflow. Known workflow failures become RPCContentException codes, and success
 * returns an empty response.
 */
package com.r3.enm.services.identitymanager.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.Response
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.SubmitCertificateRevocationRequestWithRequestIdRequestV1
import com.r3.enm.admin.api.SubmitCertificateRevocationRequestWithRequestIdResponseV1
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.model.CertificateRevocationRequestSubmission
import com.r3.enm.nspersistence.impl.CertificateNotFoundException
import com.r3.enm.nspersistence.impl.InvalidRevocationReasonException
import com.r3.enm.services.identitymanager.workflow.InternalCrrWorkflow

class SubmitCertificateRevocationRequestWithRequestIdV1(private val crrWorkflow: InternalCrrWorkflow?)
    : RpcUserFunction<SubmitCertificateRevocationRequestWithRequestIdRequestV1> {

    override val name = "v1/IdentityManager:SubmitCertificateRevocationRequestWithRequestId"

    override val permission = "IM/SubmitCrrWithRequestId"

    override val requestClazz = SubmitCertificateRevocationRequestWithRequestIdRequestV1::class.java

    override fun getObj(request: SubmitCertificateRevocationRequestWithRequestIdRequestV1) = "global"

    override fun handle(authenticationToken: String,
                        userInfo: UserInfo,
                        request: SubmitCertificateRevocationRequestWithRequestIdRequestV1)
            : Response {
        // The request ID goes in the second submission slot, with the other identifying slots
        // null. The ID is not parsed or validated here. An unknown ID surfaces as
        // CertificateNotFoundException, mapped to IDENTITY_MANAGER_CERTIFICATE_NOT_FOUND, and
        // exceptions other than the two caught ones propagate unchanged.
        try {
            // Without a configured workflow nothing is submitted
            crrWorkflow?.createRequest(CertificateRevocationRequestSubmission(null, request.csrRequestId, null, request.reason, request.reporter))
        } catch (e: InvalidRevocationReasonException) {
            throw RPCContentException("${request.reason}: ${e.message}", AdminRpcErrors.IDENTITY_MANAGER_INVALID_REVOCATION_REASON)
        } catch (e: CertificateNotFoundException) {
            throw RPCContentException("Certificate with ${request.csrRequestId} request ID not found", AdminRpcErrors.IDENTITY_MANAGER_CERTIFICATE_NOT_FOUND)
        }

        return SubmitCertificateRevocationRequestWithRequestIdResponseV1()
    }
}
