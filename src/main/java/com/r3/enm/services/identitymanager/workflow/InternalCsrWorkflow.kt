/*
 * Runs the certificate signing request side of the identity workflow. Raw CSRs live in the CSR
 * storage, and their status lives in the workflow plugin or, failing that, in workflow storage. A
 * new submission is parsed for a legal name, checked against earlier requests with the same name
 * or public key, and checked for an allowed certificate role. Only then is it saved: first as a
 * CSR, then as a workflow record keyed by the CSR's id. Status lookups join the plugin's view with
 * the stored CSR, and signing closes a request by storing its certificate path before marking it
 * DONE.
 */
package com.r3.enm.services.identitymanager.workflow

import com.r3.corda.networkmanage.common.utils.getCertRole
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.model.CertificateSigningRequest
import com.r3.enm.model.CertificateSigningRequestRejectionReason
import com.r3.enm.model.CertificateSigningRequestSubmission
import com.r3.enm.model.CertificateStatus
import com.r3.enm.model.CsrRequestType
import com.r3.enm.nspersistence.CertificateSigningRequestStorage
import com.r3.enm.nspersistence.RequestValidationException
import com.r3.enm.nspersistence.WorkflowStorage
import com.r3.enm.workflow.api.CsrWorkflow
import com.r3.enm.workflow.api.RequestStatus
import com.r3.enm.workflow.api.WorkflowPlugin
import com.r3.enm.workflow.api.WorkflowRequest

import java.security.cert.CertPath
import java.time.Instant

import net.corda.core.crypto.Crypto
import net.corda.core.crypto.SecureHash
import net.corda.core.identity.CordaX500Name
import net.corda.core.internal.CertRole
import net.corda.core.internal.hash

import org.bouncycastle.pkcs.PKCS10CertificationRequest

class InternalCsrWorkflow(private val workflowStorage: WorkflowStorage<CertificateSigningRequest>,
                          private val csrStorage: CertificateSigningRequestStorage,
                          private val plugin: WorkflowPlugin<CertificateSigningRequest>,
                          ctx_: LoggingContext)
    : WorkflowProcessor<CertificateSigningRequest>(workflowStorage, plugin, ctx_), CsrWorkflow, ENMLoggable {



    /**
     * Narrows the supplied logging context, so entries from this class carry their own sub-context
     * name.
     */
    override val ctx = ctx_.subContext("InternalCsrWorkflow")

    companion object {
        // Only the node CA and service identity roles may be requested;
        // validateSubmissionAgainstCertRole refuses every other role.
        private val allowedCertRoles = setOf(CertRole.NODE_CA, CertRole.SERVICE_IDENTITY)
    }

    /**
     * Prefers the plugin's status when the plugin knows the request, joining it with the CSR row
     * from csrStorage. Any IllegalStateException raised along the way, including the two
     * consistency checks below, is logged and turned into null, so callers cannot tell a broken
     * record from an unknown id.
     */
    override fun getWorkflowRequest(requestId: String): WorkflowRequest<CertificateSigningRequest>? {
        devLogger.info("getWorkflowRequest: $requestId")
        try {
            // Try to get the request from the workflow plugin
            val request = plugin.getRequest(requestId)

            if (request != null) {
                val rawRequest = csrStorage.getRequest(requestId)
                        ?: throw IllegalStateException("Request with ID=$requestId does not exist in the CSR database, however it exists in the workflow plugin")

                // The third argument names who last acted: the signer recorded on the CSR for
                // DONE, and the plugin's modifier or the text Unknown for any other status.
                return WorkflowRequest(rawRequest, request.status, when (request.status) {
                    RequestStatus.DONE -> rawRequest.signedBy ?: throw IllegalStateException("The request is DONE but the signer is not defined.")
                    else -> request.modifiedBy ?: "Unknown"
                }, request.rejectionData)
            }

            // Otherwise fall back to whatever status state is stored in the database
            return workflowStorage.getRequest(requestId)

        } catch (e: IllegalStateException) {
            // TODO determine if we want this to throw non-null or log an error (due to ambiguity of no status available)
            opsLogger.error(e.message)
            return null
        }
    }

    /**
     * For a plain CSR, a resubmission that matches a live earlier request returns that request's
     * id and saves nothing. Any other CSR type needs an earlier request under the same legal name
     * that has a valid certificate path. The name check runs before the key check, so a name match
     * returns before the key is validated, and the role check and save run only for new entries.
     */
    override fun createRequest(request: CertificateSigningRequestSubmission): String {
        devLogger.debug {"createRequest - subject=\"${request.pkcS10CertificationRequest.subject}\""}
        val legalName: CordaX500Name
        if (request.type == CsrRequestType.CSR) {
            val pair = validateSubmissionAgainstLegalNameDuplication(request)
            legalName = pair.first
            pair.second
                    ?.let { return it }
            validateSubmissionAgainstPublicKeyDuplication(request)
                    ?.let { return it }
        } else {
            val pair = validateSubmissionAgainstLegalNameOccurrence(request)
            legalName = pair.first
            pair.second ?: throw IllegalStateException("A request with the same subject name $legalName not found.")
        }
        validateSubmissionAgainstCertRole(legalName, request.pkcS10CertificationRequest)
        // The CSR row is saved first because its generated id keys the workflow record. If the
        // next call fails, the CSR exists without a workflow entry, and later duplicate checks on
        // that name or key throw IllegalStateException.
        val requestId = csrStorage.saveRequest(request.pkcS10CertificationRequest, request.submissionToken, request.type)
        workflowStorage.createRequest(requestId, request.submissionToken)
        return requestId
    }

    /**
     * True when the CSR storage reports at least one valid request for the parsed subject and
     * serial number.
     */
    override fun containsValidCertificate(subject: String, serialNumber: String): Boolean {
        return csrStorage.getValidRequests(CordaX500Name.parse(subject), serialNumber).isNotEmpty()
    }

    /**
     * Each of these getters queries storage again on every read rather than caching the result.
     */
    override val approvedWorkflowRequests: Collection<WorkflowRequest<CertificateSigningRequest>> get() {
        return workflowStorage.getRequestsByStatus(RequestStatus.APPROVED)
    }

    override val doneWorkflowRequests: Collection<WorkflowRequest<CertificateSigningRequest>> get() {
        return workflowStorage.getRequestsByStatus(RequestStatus.DONE)
    }

    override val newWorkflowRequests: Collection<WorkflowRequest<CertificateSigningRequest>> get() {
        return workflowStorage.getRequestsByStatus(RequestStatus.NEW)
    }

    /**
     * Stores the certificate path and signer before switching status, so a DONE status is never
     * recorded ahead of the signer that getWorkflowRequest requires for DONE.
     */
    override fun markAsDone(requestId: String, certPath: CertPath, signedBy: String) {
        csrStorage.putCertificatePath(requestId, certPath, signedBy)
        workflowStorage.changeRequestStatus(requestId, RequestStatus.DONE)
    }

    /**
     * Returns the first stored request for the key hash, in csrStorage's order, that has
     * certificate data whose status is not REVOKED. No requests, or no such request, gives null.
     */
    override fun getRequest(publicKeyHash: SecureHash): CertificateSigningRequest? {
        val requests = csrStorage.getRequests(publicKeyHash) ?: return null

        return try {
            requests.first { it.certData != null && it.certData?.certStatus != CertificateStatus.REVOKED }
        } catch (e: NoSuchElementException) {
            opsLogger.info("No valid certificate found for public key hash $publicKeyHash")
            return null
        }
    }

    /**
     * Pairs the parsed legal name with the id of a matching live request, or with null when the
     * submission is new; a conflicting request throws instead.
     */
    private fun validateSubmissionAgainstLegalNameDuplication(submission: CertificateSigningRequestSubmission): Pair<CordaX500Name, String?> {
        val legalName = parseAndValidateLegalName(submission.pkcS10CertificationRequest)
        return Pair(legalName, getExistingRequestId(legalName, submission))
    }

    /**
     * Pairs the parsed legal name with the id of the first request under that name whose legal
     * name has a valid certificate path, or with null when none does.
     */
    private fun validateSubmissionAgainstLegalNameOccurrence(submission: CertificateSigningRequestSubmission): Pair<CordaX500Name, String?> {
        val legalName = parseAndValidateLegalName(submission.pkcS10CertificationRequest)
        return Pair(legalName, getExistingRequestIdForReissuance(legalName))
    }

    private fun getExistingRequestId(legalName: CordaX500Name, submission: CertificateSigningRequestSubmission): String? {
        // A null list from storage means there is no earlier request under this name, so the
        // submission counts as new.
        val requests = csrStorage.getRequests(legalName) ?: return null
        // The first live request is reused only if it matches and is not yet DONE; otherwise it, and any further live request, is a duplicate
        val matchingNonRejectedRequests = getNonRejectedWorkflowRequests(requests)
                .filter { it.status != RequestStatus.REJECTED && certNotRevoked(it)}
        // Worked cases: no live requests gives null. A single live request whose subject and
        // attributes match and which is not yet DONE gives its id. A single request that differs
        // or is DONE throws DUPLICATE_X500_NAME, and so does any second live request.
        return matchingNonRejectedRequests.fold(null as String?) { existingId, workflowRequest ->
            if (existingId == null && subjectAndAttributesMatch(workflowRequest, submission.pkcS10CertificationRequest) && workflowRequest.status != RequestStatus.DONE) {
                workflowRequest.request.requestId
            } else {
                throw RequestValidationException(legalName, "Duplicate legal name", CertificateSigningRequestRejectionReason.DUPLICATE_X500_NAME)
            }
        }
    }

    private fun getExistingRequestIdForReissuance(legalName: CordaX500Name): String? {
        // The valid-path lookup goes by each request's legal name rather than by its own
        // certificate, and a null list from storage gives null.
        return csrStorage.getRequests(legalName)?.firstOrNull { csrStorage.getValidCertificatePath(it.legalName) != null}?.requestId
    }

    /**
     * Converts the submitted key to a supported public key and refuses it through require if
     * Crypto rejects it. Then it looks for earlier requests that hold the same key hash.
     */
    private fun validateSubmissionAgainstPublicKeyDuplication(submission: CertificateSigningRequestSubmission): String? {
        devLogger.debug("validating submission against pub key duplication")
        val subjectPublicKeyInfo = submission.pkcS10CertificationRequest.subjectPublicKeyInfo
        val publicKey = Crypto.toSupportedPublicKey(subjectPublicKeyInfo)
        require(Crypto.validatePublicKey(publicKey)) {
            """Invalid Public Key, please see 'https://docs.corda.net/permissioning.html#keypair-and-certificate-formats'
                |for acceptable key algorithm and key size""".trimMargin()
        }
        return getExistingRequestId(publicKey.hash, submission)
    }

    /**
     * Rejected requests under the key hash are ignored. The first non-rejected one that is
     * unrevoked and has the same subject and attributes is adopted, and any other non-rejected one
     * throws DUPLICATE_PUBLIC_KEY. Unlike the legal-name check, a DONE request can be adopted,
     * while a revoked one is always a duplicate. Example: REJECTED then a matching NEW gives the
     * NEW request's id, but NEW then NEW throws on the second.
     */
    private fun getExistingRequestId(publicKeyHash: SecureHash, submission: CertificateSigningRequestSubmission): String? {
        // TO-DO -identify a more efficient way of comparing public keys
        var existingRequestId: String? = null
        csrStorage.getRequests(publicKeyHash)?.forEach {
            getWorkflowRequest(it.requestId)?.let { workflowRequest ->
                if(workflowRequest.status != RequestStatus.REJECTED) {
                    if(existingRequestId == null && certNotRevoked(workflowRequest) && subjectAndAttributesMatch(workflowRequest, submission.pkcS10CertificationRequest))
                        existingRequestId = it.requestId
                    else
                        throw RequestValidationException(it.legalName, "Duplicate public key", CertificateSigningRequestRejectionReason.DUPLICATE_PUBLIC_KEY)
                }
            } ?: run {
                devLogger.debug("Workflow request missing")
                throw IllegalStateException("CSR `request ID`=${it.requestId} does exist in the DB. However, it is not registered with the workflow framework.")
            }
        }
        devLogger.debug("validateSubmissionAgainstPublicKeyDuplication - returning null")
        return existingRequestId
    }

    /**
     * Every CSR must have a workflow entry. Because getWorkflowRequest also returns null after
     * logging an inconsistency, any such gap surfaces here as IllegalStateException instead of
     * being skipped.
     */
    private fun getNonRejectedWorkflowRequests(csrList: List<CertificateSigningRequest>) : List<WorkflowRequest<CertificateSigningRequest>> {
        return csrList.map { request ->
            getWorkflowRequest(request.requestId) ?: run {
                devLogger.debug("Workflow request missing")
                throw IllegalStateException("CSR `request ID`=${request.requestId} does exist in the DB. However, it is not registered with the workflow framework.")
            }
        }.filter { it.status != RequestStatus.REJECTED }
    }


    /**
     * Refuses the submission with CERTIFICATE_ROLE_NOT_ALLOWED unless the CSR's requested role is
     * in allowedCertRoles.
     */
    private fun validateSubmissionAgainstCertRole(legalName: CordaX500Name, pkcS10CertificationRequest: PKCS10CertificationRequest) {
        if (!allowedCertRoles.contains(pkcS10CertificationRequest.getCertRole())) {
            throw RequestValidationException(legalName, "Requested certificate role ${pkcS10CertificationRequest.getCertRole()} is not allowed.", CertificateSigningRequestRejectionReason.CERTIFICATE_ROLE_NOT_ALLOWED)
        }
    }


    /**
     * Compares the stored CSR with the new one by subject and by attributes as ordered lists, so
     * the same attributes in a different order do not match.
     */
    private fun subjectAndAttributesMatch(workflowRequest: WorkflowRequest<CertificateSigningRequest>, request: PKCS10CertificationRequest): Boolean {
        return with(workflowRequest.request) {
            this.pkcS10CertificationRequest.subject == request.subject &&
            this.pkcS10CertificationRequest.attributes.asList() == request.attributes.asList()
        }
    }

    /**
     * Stamps the approval time on the CSR from the current clock; the log line and the stored
     * value use the same instant.
     */
    override fun actionOnApprove(requestId: String) {
        val now = Instant.now()
        opsLogger.info("Updating approved at timestamp for $requestId to $now")
        csrStorage.setRequestApprovedTimestamp(requestId, now)
    }

}
