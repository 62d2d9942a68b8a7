/*
 * Handles the admin RPC that asks for a certificate, named by its serial number, to be revoked,
 * and passes the serial, reason and reporter to the revocation workflow. Two persistence
 * exceptions become RPCContentException with their own AdminRpcErrors codes, and any other
 * exception propagates unchanged. When no workflow is supplied, nothing is submitted, yet the
 * empty success response is still returned.
 */
package com.r3.enm.services.identitymanager.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.Response
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.SubmitCertificateRevocationRequestWithSerialRequestV1
import com.r3.enm.admin.api.SubmitCertificateRevocationRequestWithSerialResponseV1
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.model.CertificateRevocationRequestSubmission
import com.r3.enm.nspersistence.impl.CertificateNotFoundException
import com.r3.enm.nspersistence.impl.InvalidRevocationReasonException
import com.r3.enm.services.identitymanager.workflow.InternalCrrWorkflow

/**
 * Submits a revocation request for the certificate with the given serial number.
 */
class SubmitCertificateRevocationRequestWithSerialV1(private val crrWorkflow: InternalCrrWorkflow?)
    : RpcUserFunction<SubmitCertificateRevocationRequestWithSerialRequestV1> {

    override val name = SubmitCertificateRevocationRequestWithSerialRequestV1.FUNCTION_NAME

    override val permission = "IM/SubmitCrrWithSerial"

    override val requestClazz = SubmitCertificateRevocationRequestWithSerialRequestV1::class.java

    /**
     * Every request yields the same object, "global", whatever serial it names.
     */
    override fun getObj(request: SubmitCertificateRevocationRequestWithSerialRequestV1) = "global"

    override fun handle(authenticationToken: String,
                        userInfo: UserInfo,
                        request: SubmitCertificateRevocationRequestWithSerialRequestV1)
            : Response {
        try {
            // Only the serial, reason and reporter are filled in, and the two other positional
            // arguments stay null; the value createRequest returns is discarded.
            crrWorkflow?.createRequest(CertificateRevocationRequestSubmission(request.certificateSerialNumber, null, null, request.reason, request.reporter))
        } catch (e: InvalidRevocationReasonException) {
            // The message puts the rejected reason in front of the workflow's explanation.
            throw RPCContentException("${request.reason}: ${e.message}", AdminRpcErrors.IDENTITY_MANAGER_INVALID_REVOCATION_REASON)
        } catch (e: CertificateNotFoundException) {
            // The message is built from the requested serial rather than from the exception's own
            // message.
            throw RPCContentException("Certificate with serial number ${request.certificateSerialNumber} not found", AdminRpcErrors.IDENTITY_MANAGER_CERTIFICATE_NOT_FOUND)
        }
        return SubmitCertificateRevocationRequestWithSerialResponseV1()
    }
}
