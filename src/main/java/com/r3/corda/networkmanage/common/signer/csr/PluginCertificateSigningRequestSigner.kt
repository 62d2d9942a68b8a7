/*
 * Hands certificate signing requests to a CA signing plugin and later collects the certificates it
 * issues asynchronously. sign only submits each request and returns the plugin's first response.
 * Construction starts a daemon thread that, every ten seconds, walks asyncRequests and asks the
 * plugin for each entry's status by its tracking id. Completed certificate paths are written to a
 * freshly opened repository. Entries leave asyncRequests when they lack a tracking id, fail,
 * complete without data, or are persisted; pending entries and those whose check or save throws
 * stay for the next run.
 */
package com.r3.corda.networkmanage.common.signer.csr

import com.r3.appeng.accounts.client.UserInfo
import com.r3.corda.networkmanage.common.Renderer
import com.r3.enm.logging.LoggingContext
import com.r3.enm.model.CertificateSigningRequest
import com.r3.enm.nsrepository.CertificateSigningRequestRepository
import com.r3.enm.nsrepository.exception.RepositoryException
import com.r3.enm.signingpluginapi.ca.CASigningPlugin
import com.r3.enm.signingpluginapi.ca.CSRResponse
import com.r3.enm.signingpluginapi.common.SigningStatus
import net.corda.core.utilities.seconds
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class PluginCertificateSigningRequestSigner(makeRemoteRepository: () -> CertificateSigningRequestRepository,
                                            private val caSigningPlugin: CASigningPlugin, ctx_: LoggingContext
) : CertificateSigningRequestSigner(makeRemoteRepository, ctx_) {

    companion object {
        /**
         * This is 10 seconds as milliseconds, 10000, used as the period of the fixed-rate check.
         */
        private val STATUS_CHECK_INTERVAL_MILLIS = 10.seconds.toMillis()
    }

    private var scheduledStatusChecker: ScheduledExecutorService? = null

    init {
        // The daemon thread does not keep the JVM alive. The executor has a single thread, so
        // checks run one after another.
        scheduledStatusChecker = Executors.newSingleThreadScheduledExecutor { runnable -> Thread(runnable).apply { isDaemon = true } }

        // This is scheduled from init, so polling starts during construction and runs for the life
        // of the executor.
        schedulePeriodicRequestStatusCheck()
    }

    override fun sign(toSign: Map<String, CertificateSigningRequest>, headless: Boolean, renderer: Renderer, userInfo: UserInfo?): Map<String, CSRResponse> {
        // Each request is submitted to the plugin and mapped to its response under its own id.
        // Nothing is added to asyncRequests here.
        return toSign.map { (requestId, request) ->
            requestId to caSigningPlugin.submitCSR(request)
        }.toMap()
    }

    override fun getRequestStatus(requestId: String): CSRResponse? {
        // The lookup is passed straight to the plugin and takes the plugin's tracking id, not the
        // CSR id.
        return caSigningPlugin.checkCSRSubmissionStatus(requestId)
    }

    private fun schedulePeriodicRequestStatusCheck() {

        val checker = scheduledStatusChecker
        if (checker != null) {
            // Runs at once, then every 10 seconds. A request whose check throws is logged and
            // checked again on the next run.
            checker.scheduleAtFixedRate({
                // Keys are CSR ids. Each value's requestId is the plugin tracking id, which may be
                // null.
                for ((csrId, request) in asyncRequests) {
                    try {
                        val pluginResponseId = request.requestId
                        if (pluginResponseId == null) {
                            ctx.ops.error { "Async CSR Signing Request with id $csrId has no tracking id, cannot check its status." }
                            asyncRequests.remove(csrId)
                            continue
                        }
                        val status = getRequestStatus(pluginResponseId)
                        // A null status is handled like FAILED. Any status other than FAILED or
                        // PENDING falls through to the persisting branch.
                        if(status == null || status.status == SigningStatus.FAILED) {
                            ctx.ops.error { "Async CSR Signing Request with id $csrId (tracking id: $pluginResponseId) has failed, not persisting." }
                            asyncRequests.remove(csrId)
                        } else if (status.status == SigningStatus.PENDING) {
                            ctx.ops.info { "Async CSR Signing Request with id $csrId (tracking id: $pluginResponseId) is still pending." }
                        } else {
                            ctx.ops.info { "Async CSR Signing Request with id $csrId (tracking id: $pluginResponseId) has completed, persisting." }
                            val signingData = status.csrSigningData
                            if(signingData != null) {
                                // persistCSRData removes the entry itself, and only when the write
                                // succeeds.
                                persistCSRData(csrId, status)
                            } else {
                                ctx.ops.error { "Async CSR Signing Request with id $csrId (tracking id: $pluginResponseId) returned COMPLETED status but no signing data was attached, couldn't persist. Halting retries." }
                                // Removed when no signing data was attached, so such requests are
                                // not retried.
                                asyncRequests.remove(csrId)
                            }
                        }
                    } catch (e: Exception) {
                        // Catching here keeps one bad request from stopping the rest of the run.
                        // It also keeps the task scheduled, since an uncaught exception cancels
                        // later scheduleAtFixedRate runs.
                        ctx.ops.error { "Error occured while checking status of request: $csrId, error: $e" }
                    }
                }
            }, 0, STATUS_CHECK_INTERVAL_MILLIS, TimeUnit.MILLISECONDS)
        }
    }

    private fun persistCSRData(csrId: String, status: CSRResponse) {
        try {
            // A new repository is made on each call, and use closes it after the write.
            makeRemoteRepository().use { csrRepository ->
                csrRepository.putCertificatePath(csrId, status.csrSigningData?.certPath!!, status.csrSigningData?.signers!!)
            }
            // Removal comes after the write, so a RepositoryException leaves the entry to be
            // retried on the next run.
            asyncRequests.remove(csrId)
        } catch (e: RepositoryException) {
            ctx.ops.error { "Error occured while trying to persist request: $csrId, error: $e" }
        }
    }
}
