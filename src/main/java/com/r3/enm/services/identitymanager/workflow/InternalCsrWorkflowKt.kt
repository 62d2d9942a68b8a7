/*
 * Provides helpers for the CSR workflow: parsing and validating the legal name in a PKCS#10
 * subject, and telling whether a workflow request's certificate has been revoked.
 */
@file:JvmName("InternalCsrWorkflowKt")

package com.r3.enm.services.identitymanager.workflow

import com.r3.corda.networkmanage.common.validator.LegalNameValidator
import com.r3.enm.model.CertificateSigningRequest
import com.r3.enm.model.CertificateSigningRequestRejectionReason
import com.r3.enm.model.CertificateStatus
import com.r3.enm.nspersistence.RequestValidationException
import com.r3.enm.workflow.api.WorkflowRequest

import javax.security.auth.x500.X500Principal

import net.corda.core.identity.CordaX500Name

import org.bouncycastle.pkcs.PKCS10CertificationRequest

/**
 * Rebuilds the subject from its encoded form as a CordaX500Name, then checks each attribute. Any
 * IllegalArgumentException, from building or from an attribute check, becomes a
 * RequestValidationException with INCORRECT_X500_NAME_FORMAT.
 */
internal fun parseAndValidateLegalName(request: PKCS10CertificationRequest): CordaX500Name {
    try {
        val name = CordaX500Name.build(X500Principal(request.subject.encoded))
        validateAttribute(name.organisation)
        validateAttribute(name.organisationUnit)
        validateAttribute(name.commonName)
        validateAttribute(name.country)
        validateAttribute(name.locality)
        validateAttribute(name.state)
        return name
    } catch (e: IllegalArgumentException) {
        throw RequestValidationException(request.subject.toString(), "Name validation failed: ${e.message}", CertificateSigningRequestRejectionReason.INCORRECT_X500_NAME_FORMAT)
    }
}

/**
 * Absent attributes are skipped, so only fields present in the name are checked.
 */
private fun validateAttribute(value: String?) {
    value?.let { LegalNameValidator.validateAttribute(it) }
}

/**
 * A request with no certificate data counts as not revoked, so unsigned requests pass.
 */
internal fun certNotRevoked (workflowRequest: WorkflowRequest<CertificateSigningRequest>): Boolean {
    return workflowRequest.request.certData?.certStatus != CertificateStatus.REVOKED
}
