/*
 * Signs a certificate revocation list on the spot with a local signer and never queues work for
 * later. `sign` has the signer authenticate, builds a signed CRL from the existing revocations,
 * wraps it with the signing users, revocation time and new revocation requests, and returns it as
 * completed. Status lookups only log a warning and return null.
 */
package com.r3.corda.networkmanage.common.signer.crl

import com.r3.appeng.accounts.client.UserInfo
import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.common.signer.Signer
import com.r3.corda.networkmanage.common.utils.Revocation
import com.r3.corda.networkmanage.common.utils.createSignedCrl
import com.r3.enm.logging.LoggingContext
import com.r3.enm.model.CertificateRevocationRequest
import com.r3.enm.nsrepository.CertificateRevocationListRepository
import com.r3.enm.signingpluginapi.ca.CRLResponse
import com.r3.enm.signingpluginapi.ca.CRLSigningData
import com.r3.enm.signingpluginapi.common.SigningStatus
import java.net.URL
import java.security.cert.X509CRL
import java.time.Duration
import java.time.Instant

class DefaultCertificateRevocationListSigner(
        revocationListRepository: () -> CertificateRevocationListRepository,
        private val updateInterval: Duration,
        private val crlDistributionUrl: URL,
        private val signer: Signer,
        ctx: LoggingContext) : CertificateRevocationListSigner(revocationListRepository, ctx) {

    override fun sign(
            existingCrl: X509CRL?,
            newCRRs: Set<CertificateRevocationRequest>,
            existingRevocations: List<Revocation>,
            headless: Boolean,
            renderer: Renderer,
            userInfo: UserInfo?,
            revocationTime: Instant): CRLResponse {
        // The result of the authenticate block is the method's result, and only
        // `authenticatedSigner` is used inside it. The CRL entries come from
        // `existingRevocations`, while `newCRRs` travel only in the signing data.
        return signer.authenticate(headless, renderer) { authenticatedSigner ->

            val signedCrl = createSignedCrl(
                    signer = authenticatedSigner,
                    endpointUrl = crlDistributionUrl,
                    nextUpdateInterval = updateInterval,
                    includeInCrl = existingRevocations)

            // The signers field joins the authenticated user names with ", ", so users u1 and u2
            // give "u1, u2".
            val crlSigningData = CRLSigningData(
                    signedCrl,
                    authenticatedSigner.authenticatedUsers.joinToString(", "),
                    revocationTime,
                    newCRRs)

            // The status is always COMPLETED, since signing finishes inside this call.
            CRLResponse(SigningStatus.COMPLETED, crlSigningData)
        }
    }

    /**
     * Requests here are signed within `sign` itself, so no id ever has a pending state to report.
     */
    override fun getRequestStatus(requestId: String): CRLResponse? {
        ctx.ops.warn { "Async signing API is not available in the default CA functionality," +
                " all signing requests will be signed immediately." }
        // Null tells the caller that no status exists for the id.
        return null
    }
}
