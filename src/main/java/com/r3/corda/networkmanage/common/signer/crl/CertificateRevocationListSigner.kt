/*
 * Builds signed certificate revocation lists from revocation requests, while a subclass does the
 * actual signing through the abstract sign method. The public createSignedCRL overloads turn
 * either a set of existing requests or an existing CRL into Revocation entries. Both then call the
 * protected createSignedCRL, which stamps the new requests with one shared time, calls sign,
 * checks the response and persists the result. A PENDING response with a request id is recorded in
 * the shared asyncRequests map, and SigningDelayedException is thrown instead of persisting. The
 * repository factory is invoked on each persist, and the repository is closed after use.
 */
package com.r3.corda.networkmanage.common.signer.crl

import com.r3.appeng.accounts.client.UserInfo
import com.r3.corda.networkmanage.common.LoggingRenderer
import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.common.signer.SigningDelayedException
import com.r3.corda.networkmanage.common.utils.Revocation
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.model.CertificateRevocationRequest
import com.r3.enm.nsrepository.CertificateRevocationListRepository
import com.r3.enm.signingpluginapi.ca.CRLResponse
import com.r3.enm.signingpluginapi.common.SigningServicePluginTerminalException
import com.r3.enm.signingpluginapi.common.SigningStatus
import java.security.cert.X509CRL
import java.time.Instant
import java.util.Collections
import java.util.Date

abstract class CertificateRevocationListSigner(
        protected val revocationListRepository: () -> CertificateRevocationListRepository,
        ctx_: LoggingContext
) : ENMLoggable {
    override val ctx: LoggingContext = ctx_.subContext("CertificateRevocationListSigner")
    /**
     * Keyed by the signing plugin's request id, this map holds the issuer, user, revocation time
     * and new requests of each signing that came back PENDING. Collections.synchronizedMap makes
     * single get and put calls thread-safe, but iterating over the map still needs a lock on the
     * map itself.
     */
    protected val asyncRequests = Collections.synchronizedMap(mutableMapOf<String, CRLData>())

    companion object {

        // Returns an empty list both for a null CRL and for a CRL with no entries, because
        // X509CRL.getRevokedCertificates returns null rather than an empty set in that case.
        fun getRevocationsFromCrl(existingCrl: X509CRL?): List<Revocation> {
            if (existingCrl != null) {
                val revokedCertificates = existingCrl.revokedCertificates
                if (revokedCertificates != null) {
                    return revokedCertificates.map { revokedCertificate ->
                        Revocation(revokedCertificate.serialNumber, revokedCertificate.revocationDate, revokedCertificate.revocationReason)
                    }
                }
            }
            return emptyList()
        }
    }

    /**
     * Signs the first Certificate Revocation List using the passed in [Set] of [CertificateRevocationRequest].
     */
    fun createSignedCRL(newCRRs: Set<CertificateRevocationRequest>, existingCRRs: Set<CertificateRevocationRequest>, crlIssuer: String, userInfo: UserInfo? = null): X509CRL {
        // Each existing request's revocation date is taken from its modifiedAt. toEpochMilli
        // truncates it to milliseconds, so 12:00:00.123456 becomes 12:00:00.123.
        val existingRevocations = existingCRRs.map { crr ->
            Revocation(
                certificateSerialNumber = crr.certificateSerialNumber,
                revocationDate = Date(crr.modifiedAt.toEpochMilli()),
                revocationReason = crr.reason
            )
        }
        // A null existingCrl tells sign to produce a fresh list rather than update one, and this
        // path always runs headless with a LoggingRenderer.
        return createSignedCRL(null, newCRRs, existingRevocations, crlIssuer, true, LoggingRenderer(ctx), userInfo)
    }

    /**
     * @param existingCrl the current Certificate Revocation List that need to be updated.
     *              Pass in null to sign a new Certificate Revocation List.
     * @param newCRRs the [Set] of new added [CertificateRevocationRequest] for signing.
     * @param headless set to false only if the parent process is non-headless and the signing process need to be interactive
     * @param renderer is the underlying logging function for printing loggingMessages
     * @return new signed [X509CRL]
     */
    fun createSignedCRL(
            newCRRs: Set<CertificateRevocationRequest>,
            existingCrl: X509CRL?,
            headless: Boolean = true,
            renderer: Renderer = LoggingRenderer(ctx),
            userInfo: UserInfo? = null,
            crlIssuer: String? = null
    ): X509CRL {
        // Get all existing Revocations.
        val existingRevocations = getRevocationsFromCrl(existingCrl)

        // The existing CRL is passed along with its entries, so sign receives both the CRL object
        // and its revocations.
        return createSignedCRL(existingCrl, newCRRs, existingRevocations, crlIssuer, headless, renderer, userInfo)
    }

    protected fun createSignedCRL(
            existingCrl: X509CRL?,
            newCRRs: Set<CertificateRevocationRequest>,
            existingRevocations: List<Revocation>,
            crlIssuer: String?,
            headless: Boolean,
            renderer: Renderer,
            userInfo: UserInfo?
    ): X509CRL {
        opsLogger.info("Starting Certificate Revocation List signing process...")
        // One instant is shared by every new entry, by sign and by persist. For example, three new
        // requests all get the same revocationDate, and that same time is stored with the list.
        val revocationTime = Instant.now()
        // Get new Revocations for all newly added [CertificateRevocationRequest]
        val newRevocations = newCRRs.map { crr ->
            Revocation(
                certificateSerialNumber = crr.certificateSerialNumber,
                revocationDate = Date.from(revocationTime),
                revocationReason = crr.reason
            )
        }
        // Existing entries come first, followed by the new ones, and the concatenation does no
        // de-duplication, so a serial number present in both lists appears twice.
        val crlResponse = sign(existingCrl, newCRRs, existingRevocations + newRevocations, headless, renderer, userInfo, revocationTime)
        // CRL certificate signing and persist.
        checkRequestStatus(crlResponse, userInfo, crlIssuer, revocationTime, newCRRs)
        // Reached only when checkRequestStatus returned normally, which happens solely for
        // COMPLETED with a non-null CRL, so the non-null assertion below cannot fail.
        persist(crlResponse, crlIssuer, userInfo, revocationTime, newCRRs)
        // checkRequestStatus only returns normally when a signed CRL is present
        return crlResponse.crlSigningData!!.crl
    }

    /**
     * Sorts the response into four cases. COMPLETED with a CRL returns. COMPLETED without a CRL
     * throws IllegalStateException. PENDING with an id stores the data and throws
     * SigningDelayedException. Anything else throws a terminal plugin exception.
     */
    private fun checkRequestStatus(
            crlResponse: CRLResponse,
            userInfo: UserInfo?,
            crlIssuer: String?,
            revocationTime: Instant,
            newCRRs: Set<CertificateRevocationRequest>
    ) {
        val requestId = crlResponse.requestId
        val newCRL = crlResponse.crlSigningData?.crl
        if (crlResponse.status == SigningStatus.COMPLETED && newCRL != null) {
            ctx.withLoggers(opsLogger, auditLogger).forEach { it.info("Signed new Certificate Revocation List: $newCRL", userInfo = userInfo) }
            return
        } else if (crlResponse.status == SigningStatus.COMPLETED && newCRL == null) {
            val message =
                "Signing returned COMPLETED status but the attached Certificate Revocation List signing data is null."
            ctx.withLoggers(opsLogger, auditLogger).forEach { it.info(message, userInfo = userInfo) }
            throw IllegalStateException(message)
        } else if (crlResponse.status == SigningStatus.PENDING && requestId != null) {
            ctx.withLoggers(opsLogger, auditLogger).forEach {
                it.info("Certificate Revocation List " +
                        "has not been signed yet, id for checking the status: $requestId. " +
                        "Scheduling periodic status check and not persisting until it has been finished.", userInfo = userInfo)
            }
            // The entry must be stored before the throw, because the exception ends this call and
            // nothing else would then record the request's data.
            asyncRequests[requestId] = CRLData(crlIssuer, userInfo, revocationTime, newCRRs)
            throw SigningDelayedException("Certificate Revocation List has not yet been signed", requestId)
        } else {
            val message =
                "New Certificate Revocation List could not be signed, plugin responded with either FAILED status or didn't return a request id to track."
            ctx.withLoggers(opsLogger, auditLogger).forEach { it.error(message, userInfo = userInfo) }
            throw SigningServicePluginTerminalException("CRL plugin responded with either FAILED status or didn't return a request id to track.")
        }
    }

    /**
     * Saves the signed CRL together with its signers, revocation time and the request ids of the
     * new requests. If the response carries no signing data, it only logs and saves nothing.
     */
    protected fun persist(
            crlResponse: CRLResponse,
            crlIssuer: String?,
            userInfo: UserInfo?,
            revocationTime: Instant,
            newCRRs: Set<CertificateRevocationRequest>
    ) {
        val crlSigningData = crlResponse.crlSigningData
        if (crlSigningData != null) {
            // The repository is obtained fresh from the factory and closed by use, even if saving
            // throws.
            revocationListRepository().use { repository ->
                repository.saveCertificateRevocationList(
                        crlSigningData.crl,
                        crlIssuer ?: null,
                        crlSigningData.signers,
                        revocationTime,
                        newCRRs.map { it.requestId }.toSet()
                )
                ctx.withLoggers(opsLogger, auditLogger).forEach {
                    it.info("Persisted new Certificate Revocation List: ${crlSigningData.crl}", userInfo = userInfo)
                }
            }
        } else {
            ctx.withLoggers(opsLogger, auditLogger).forEach {
                it.info("Could not persist new Certificate Revocation List because signing data was empty.", userInfo = userInfo)
            }
        }
    }

    /**
     * The implementation receives the full revocation list already built, plus the shared
     * revocation time that persist will record.
     */
    protected abstract fun sign(
            existingCrl: X509CRL?,
            newCRRs: Set<CertificateRevocationRequest>,
            existingRevocations: List<Revocation>,
            headless: Boolean,
            renderer: Renderer,
            userInfo: UserInfo?,
            revocationTime: Instant
    ): CRLResponse

    /**
     * Returns a nullable response, so callers must handle a status lookup that yields nothing.
     */
    abstract fun getRequestStatus(requestId: String) : CRLResponse?
}
