/*
 * Submits network maps to a non-CA signing plugin and polls the plugin for their results in the
 * background. The init block creates a single daemon scheduler thread. It runs right away and then
 * every 10 seconds over asyncRequests, which is inherited from NetworkMapSigner and maps each
 * request id to its unsigned map. Pending requests stay queued. Completed requests with signing
 * data are saved through a fresh repository, and those, failed ones and null statuses are all
 * removed. A check that throws leaves its entry for the next run.
 */
package com.r3.corda.networkmanage.common.signer.networkmap

import com.r3.corda.networkmanage.common.Renderer
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsrepository.NetworkMapRepository
import com.r3.enm.signingpluginapi.common.SigningStatus
import com.r3.enm.signingpluginapi.nonca.NMSigningData
import com.r3.enm.signingpluginapi.nonca.NetworkMapResponse
import com.r3.enm.signingpluginapi.nonca.NonCASigningPlugin

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import net.corda.core.internal.DigitalSignatureWithCert
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.serialization.serialize
import net.corda.core.utilities.seconds
import net.corda.nodeapi.internal.network.NetworkMap

class PluginNetworkMapSigner(
        networkMapRepository: () -> NetworkMapRepository,
        private val nonCASigningPlugin: NonCASigningPlugin,
        ctx_: LoggingContext): NetworkMapSigner(networkMapRepository, ctx_) {
    companion object {
        /**
         * 10 seconds in milliseconds (10000), the polling period passed with
         * TimeUnit.MILLISECONDS.
         */
        private val STATUS_CHECK_INTERVAL_MILLIS = 10.seconds.toMillis()
    }

    private var scheduledStatusChecker: ScheduledExecutorService? = null

    init {
        // Assigned before scheduling because schedulePeriodicRequestStatusCheck does nothing while
        // this is null; daemon threads let the JVM exit while polling goes on.
        scheduledStatusChecker = Executors.newSingleThreadScheduledExecutor { r -> Thread(r).apply { isDaemon = true } }
        schedulePeriodicRequestStatusCheck()
    }

    override fun sign(networkMap: NetworkMap, headless: Boolean, renderer: Renderer, networkId: String?): NetworkMapResponse {
        // Only networkMap reaches the plugin; headless, renderer and networkId are not used here.
        val response = nonCASigningPlugin.submitNetworkMap(networkMap, "")
        // Nothing to save in DB at this point. Checks and saves will be done asynchronously depending on the response status.
        return response
    }

    override fun getRequestStatus(requestId: String): NetworkMapResponse? {
        return nonCASigningPlugin.checkNetworkMapSubmissionStatus(requestId)
    }

    private fun schedulePeriodicRequestStatusCheck() {
        scheduledStatusChecker?.let {
            // A request whose check throws is logged and checked again on the next run.
            it.scheduleAtFixedRate({
                asyncRequests.forEach { (requestId, networkMap) ->
                    try {
                        val status = getRequestStatus(requestId)
                        // A null status is handled like FAILED: the entry is dropped without
                        // persisting.
                        if (status != null && status.status != SigningStatus.FAILED) {
                            // Left in asyncRequests, so the next run checks it again.
                            if (status.status == SigningStatus.PENDING) {
                                ctx.ops.info { "Async NetMap Signing Request with id $requestId is still pending." }
                            } else {
                                ctx.ops.info { "Async NetMap Signing Request with id $requestId has completed, persisting." }
                                val signingData = status.nmSigningData
                                if (signingData != null) {
                                    persistNetMapData(requestId, networkMap, signingData)
                                } else {
                                    ctx.ops.error { "Async NetMap Signing Request with id $requestId has completed but didn't return signed data, couldn't persist. Halting retries." }
                                }
                                // Any other non-FAILED status counts as completed and ends
                                // retries, even when no signing data came back.
                                asyncRequests.remove(requestId)
                            }
                        } else {
                            ctx.ops.error { "Async NetMap Signing Request with id $requestId has failed, not persisting." }
                            asyncRequests.remove(requestId)
                        }
                    } catch (e: Exception) {
                        ctx.ops.error { "Async NetMap Signing Request with id $requestId could not be checked, will retry: ${e.message}" }
                    }
                }
            }, 0, STATUS_CHECK_INTERVAL_MILLIS, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Builds the signed map from a fresh serialization of the stored map plus the plugin's
     * certificate, chain and signature, and use closes the repository afterwards. An exception
     * here reaches the poller's catch and skips the remove, so the request is retried.
     */
    private fun persistNetMapData(requestId: String, networkMap: NetworkMap, signingData: NMSigningData) {
        networkMapRepository.invoke().use {
            with(networkMap) {
                val signedNetwork = signingData.let {
                    SignedDataWithCert(serialize(), DigitalSignatureWithCert(it.signerCertificate, it.parentCertsChain, it.signature))
                }
                it.saveNewNetworkMap(null, signedNetwork, null)
                ctx.ops.info { "Async NetMap Signing Request with id $requestId persisted." }
            }
        }
    }
}
