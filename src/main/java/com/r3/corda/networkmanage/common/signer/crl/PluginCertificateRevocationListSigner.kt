/*
 * Sends CRL signing to a CA signing plugin and follows up on requests the plugin finishes later.
 * `sign` submits the existing CRL and the new revocation requests and returns the plugin's
 * response unchanged. On construction, a daemon single-thread scheduler starts and polls each
 * entry in `asyncRequests` through `getRequestStatus`. Completed entries have their CRL saved by
 * `persistCRLData` and are then removed, and failed ones are removed without saving. Pending
 * entries stay until a later poll.
 */
package com.r3.corda.networkmanage.common.signer.crl

import com.r3.appeng.accounts.client.UserInfo
import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.common.utils.Revocation
import com.r3.enm.logging.LoggingContext
import com.r3.enm.model.CertificateRevocationRequest
import com.r3.enm.nsrepository.CertificateRevocationListRepository
import com.r3.enm.signingpluginapi.ca.CASigningPlugin
import com.r3.enm.signingpluginapi.ca.CRLResponse
import com.r3.enm.signingpluginapi.ca.CRLSigningData
import com.r3.enm.signingpluginapi.common.SigningStatus
import net.corda.core.utilities.seconds
import java.security.cert.X509CRL
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class PluginCertificateRevocationListSigner(
        revocationListRepository: () -> CertificateRevocationListRepository,
        private val caSigningPlugin: CASigningPlugin,
        ctx_: LoggingContext) : CertificateRevocationListSigner(revocationListRepository, ctx_) {

    companion object {
        /**
         * This is 10 seconds, or 10000 milliseconds, used as the fixed polling period.
         */
        private val STATUS_CHECK_INTERVAL_MILLIS = 10.seconds.toMillis()
    }

    /**
     * The field is set in `init`, and the scheduling call uses `?.`, so no polling is scheduled
     * while it is null.
     */
    private var scheduledStatusChecker: ScheduledExecutorService? = null

    init {
        // A daemon thread does not keep the JVM running at shutdown.
        scheduledStatusChecker = Executors.newSingleThreadScheduledExecutor { runnable -> Thread(runnable).apply { isDaemon = true } }
        // This must come after the executor is assigned, or the `?.` call would skip scheduling.
        // The initial delay of 0 makes the first check run at once.
        schedulePeriodicRequestStatusCheck()
    }

    override fun sign(
            existingCrl: X509CRL?,
            newCRRs: Set<CertificateRevocationRequest>,
            existingRevocations: List<Revocation>,
            headless: Boolean,
            renderer: Renderer,
            userInfo: UserInfo?,
            revocationTime: Instant): CRLResponse {
        // Whether the response is pending or completed is up to the plugin.
        val response = caSigningPlugin.submitCRL(existingCrl, newCRRs)
        return response
    }

    override fun getRequestStatus(requestId: String): CRLResponse? {
        return caSigningPlugin.checkCRLSubmissionStatus(requestId)
    }

    // Polls the plugin for every outstanding async request; finished or failed ones are dropped from the map.
    private fun schedulePeriodicRequestStatusCheck() {
        // Runs of this fixed-rate task never overlap. If checking a request throws, including from
        // the plugin or the repository, the error is logged and the request is checked again next run.
        scheduledStatusChecker?.scheduleAtFixedRate(
                {
                    // Each entry maps a plugin request id to the locally kept data needed to
                    // persist the result.
                    asyncRequests.forEach { (requestId, data) ->
                        try {
                            val status = getRequestStatus(requestId)
                            // A null status is treated like FAILED, and the entry is dropped
                            // without persisting.
                            if (status == null || status.status == SigningStatus.FAILED ) {
                                ctx.ops.error { "Async CRL Signing Request with id $requestId has failed or does not exist, not persisting." }
                                asyncRequests.remove(requestId)
                            } else if (status.status == SigningStatus.PENDING) {
                                // The entry stays in the map, so it is checked again about 10
                                // seconds later.
                                ctx.ops.info { "Async CRL Signing Request with id $requestId is still pending." }
                            } else {
                                // Any status other than FAILED or PENDING counts as completed
                                // here.
                                ctx.ops.info { "Async CRL Signing Request with id $requestId has completed, persisting." }
                                val signingData = status.crlSigningData
                                // Missing signing data still leads to removal below, so this
                                // request is never polled again.
                                if (signingData == null) {
                                    ctx.ops.error {
                                        "Async CRL Signing Request with id $requestId has completed but no signing data " +
                                                "was attached, couldn't persist. Halting retries."
                                    }
                                } else {
                                    persistCRLData(signingData, data)
                                    ctx.ops.info { "Async CRL Signing Request with $requestId persisted."}
                                }
                                // Removal comes after `persistCRLData`, so an exception while
                                // saving leaves the entry in place.
                                asyncRequests.remove(requestId)
                            }
                        } catch (e: Exception) {
                            ctx.ops.error { "Status check of Async CRL Signing Request with id $requestId failed: ${e.message}" }
                        }
                    }
                },
                0, STATUS_CHECK_INTERVAL_MILLIS, TimeUnit.MILLISECONDS)
    }

    /**
     * Joins the plugin's output (the CRL and its signers) with the locally kept request data
     * (issuer, revocation time, revocation requests and user).
     */
    private fun persistCRLData(signingData: CRLSigningData, data: CRLData) {
        // A new repository is taken from the factory for each save, and `use` closes it even if
        // saving throws.
        revocationListRepository().use { repository ->
            val crl = signingData.crl
            val crlIssuer = data.crlIssuer
            val signers = signingData.signers
            val revocationTime = data.revocationTime
            // The revocation request ids are stored, and duplicates collapse in the set.
            val ids = data.newCRRs.map { it.requestId }.toSet()

            repository.saveCertificateRevocationList(crl, crlIssuer, signers, revocationTime, ids)
            // The same message goes to both the ops and audit loggers, tagged with the requesting
            // user.
            ctx.withLoggers(opsLogger, auditLogger).forEach { it.info("Persisted new Certificate Revocation List: ${signingData.crl}", userInfo = data.userInfo) }
        }
    }
}
