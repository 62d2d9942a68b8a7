/*
 * Handles an RPC that asks for revocation of the certificate under a given legal name. The name
 * string is first parsed into a CordaX500Name, then wrapped with the reason and reporter into a
 * submission handed to the optional revocation workflow. Workflow failures the caller can act on
 * become RPCContentException with specific error codes, and an empty response signals acceptance.
 */
package com.r3.enm.services.identitymanager.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.Response
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.SubmitCertificateRevocationRequestWithLegalNameRequestV1
import com.r3.enm.admin.api.SubmitCertificateRevocationRequestWithLegalNameResponseV1
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.model.CertificateRevocationRequestSubmission
import com.r3.enm.nspersistence.impl.CertificateNotFoundException
import com.r3.enm.nspersistence.impl.InvalidRevocationReasonException
import com.r3.enm.services.identitymanager.workflow.InternalCrrWorkflow
import net.corda.core.identity.CordaX500Name

class SubmitCertificateRevocationRequestWithLegalNameV1(private val crrWorkflow: InternalCrrWorkflow?)
    : RpcUserFunction<SubmitCertificateRevocationRequestWithLegalNameRequestV1> {

    override val name = "v1/IdentityManager:SubmitCertificateRevocationRequestWithLegalName"

    override val permission = "IM/SubmitCrrWithLegalName"

    override val requestClazz = SubmitCertificateRevocationRequestWithLegalNameRequestV1::class.java

    override fun getObj(request: SubmitCertificateRevocationRequestWithLegalNameRequestV1) = "global"

    override fun handle(authenticationToken: String,
                        userInfo: UserInfo,
                        request: SubmitCertificateRevocationRequestWithLegalNameRequestV1)
            : Response {
        // Parsing runs before the workflow is touched, so a malformed name is rejected with
        // IDENTITY_MANAGER_LEGAL_NAME_PARSING_FAILED even when no workflow is configured.
        val legalName = try {
            CordaX500Name.parse(request.legalName)
        } catch (e: IllegalArgumentException) {
            throw RPCContentException("Corda X500 name parsing failed  for ${request.legalName}", AdminRpcErrors.IDENTITY_MANAGER_LEGAL_NAME_PARSING_FAILED)
        }

        // The submission fills the legal name slot and leaves the two leading slots null. Only the
        // invalid-reason and certificate-not-found exceptions are translated, and any other
        // exception from createRequest propagates unchanged.
        try {
            // Without a configured workflow nothing is submitted
            crrWorkflow?.createRequest(CertificateRevocationRequestSubmission(null, null, legalName, request.reason, request.reporter))
        } catch (e: InvalidRevocationReasonException) {
            throw RPCContentException("${request.reason}: ${e.message}", AdminRpcErrors.IDENTITY_MANAGER_INVALID_REVOCATION_REASON)
        } catch (e: CertificateNotFoundException) {
            throw RPCContentException("Certificate under ${request.legalName} not found", AdminRpcErrors.IDENTITY_MANAGER_CERTIFICATE_NOT_FOUND)
        }

        return SubmitCertificateRevocationRequestWithLegalNameResponseV1()
    }
}
