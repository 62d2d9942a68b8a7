/*
 * Rejection of a signing request that carries the subject as plain text together with a reason
 * code for callers to report.
 */
package com.r3.enm.nspersistence

import com.r3.enm.model.CertificateSigningRequestRejectionReason
import com.r3.enm.nsexceptions.EnterpriseNetworkManagerException
import net.corda.core.identity.CordaX500Name

/**
 * A certificate signing request for [subject] is rejected for [rejectionReason].
 */
class RequestValidationException(
        val subject: String,
        message: String,
        val rejectionReason: CertificateSigningRequestRejectionReason
) : EnterpriseNetworkManagerException(message) {
    /**
     * Takes a legal name and stores its toString as the subject, so this form and the text form
     * fill the same field.
     */
    constructor(legalName: CordaX500Name, message: String, rejectionReason: CertificateSigningRequestRejectionReason) :
            this(legalName.toString(), message, rejectionReason)
}
