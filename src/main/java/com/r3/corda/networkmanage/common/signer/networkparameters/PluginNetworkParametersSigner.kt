/*
 * Sends network parameters to a signing plugin and saves the signed result once the plugin reports
 * that signing has finished. The constructor starts one daemon thread that checks pending requests
 * straight away and then at a fixed interval. Each run asks the plugin about every entry in
 * asyncRequests, keyed by request id. It removes entries that have failed or completed and keeps
 * those that are pending or whose check threw. Completed signatures go to persistNetParamsData,
 * which opens a fresh repository from the supplied factory for each save.
 */
package com.r3.corda.networkmanage.common.signer.networkparameters

import com.r3.appeng.accounts.client.UserInfo
import com.r3.corda.networkmanage.common.Renderer
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsrepository.NetworkMapRepository
import com.r3.enm.servicesapi.networkmap.payload.UnsignedNetworkParametersData
import com.r3.enm.signingpluginapi.common.SigningStatus
import com.r3.enm.signingpluginapi.nonca.NMSigningData
import com.r3.enm.signingpluginapi.nonca.NetworkParametersResponse
import com.r3.enm.signingpluginapi.nonca.NonCASigningPlugin

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import net.corda.core.internal.DigitalSignatureWithCert
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.serialization.serialize

class PluginNetworkParametersSigner(networkMapRepository: () -> NetworkMapRepository,
                                    private val nonCASigningPlugin: NonCASigningPlugin,
                                    ctx_: LoggingContext) : NetworkParametersSigner(networkMapRepository, ctx_) {
    companion object {
        // Poll for updates on pending network parameter signing requests every 10 minutes.
        private const val STATUS_CHECK_INTERVAL_MILLIS = 10 * 60 * 1000L
    }

    /**
     * Assigned once in init. It is never shut down here, which is why its thread must be a daemon.
     */
    private var scheduledStatusChecker: ScheduledExecutorService? = null

    init {
        // The daemon thread keeps the JVM from waiting on this background checker at exit.
        scheduledStatusChecker = Executors.newSingleThreadScheduledExecutor { runnable -> Thread(runnable).apply { isDaemon = true } }
        schedulePeriodicRequestStatusCheck()
    }

    override fun sign(networkParametersData: UnsignedNetworkParametersData, headless: Boolean, renderer: Renderer, userInfo: UserInfo?): NetworkParametersResponse {
        // Returns the plugin's response as is. The headless, renderer and userInfo arguments play
        // no part in this signer.
        return nonCASigningPlugin.submitNetworkParameters(networkParametersData, "")
    }

    override fun getRequestStatus(requestId: String): NetworkParametersResponse? {
        // A null result is treated by the periodic check the same as a FAILED status.
        return nonCASigningPlugin.checkNetworkParametersSubmissionStatus(requestId)
    }

    private fun schedulePeriodicRequestStatusCheck() {
        // Single thread and fixed rate, so checks never overlap. A request whose check throws is
        // logged and checked again on the next run.
        scheduledStatusChecker?.scheduleAtFixedRate({
            // With initial delay 0, the first pass runs during construction, then every 600,000
            // ms.
            asyncRequests.forEach { (requestId, netParamsData) ->
                try {
                    val networkParameters = netParamsData.networkParameters
                    val status = getRequestStatus(requestId)
                    // Null and FAILED both drop the request without saving anything, so it is
                    // never checked again.
                    if (status == null || status.status == SigningStatus.FAILED) {
                        ctx.ops.error { "Async NetParams Signing Request with id $requestId has failed, not persisting." }
                        asyncRequests.remove(requestId)
                    } else if (status.status == SigningStatus.PENDING) {
                        // Pending entries stay in asyncRequests and are checked again on the next
                        // run.
                        ctx.ops.info { "Async NetParams Signing Request with id $requestId is still pending." }
                    } else {
                        ctx.ops.info { "Async NetParams Signing Request with id $requestId has completed, persisting." }

                        val nmSigningData = status.nmSigningData

                        // A completed status without signing data is still removed below, so that
                        // request is given up for good.
                        if (nmSigningData == null) {
                            ctx.ops.error { "Async NetParams Signing Request with id $requestId has completed but no signing data was attached, couldn't persist. Halting retries." }
                        } else {
                            persistNetParamsData(requestId, networkParameters, nmSigningData)
                            ctx.ops.info { "Async NetParams Signing Request with id $requestId persisted." }
                        }

                        // Once requests have completed, either successfully or permanently in failure
                        // remove them from the queue of pending requests.
                        asyncRequests.remove(requestId)
                    }
                } catch (e: Exception) {
                    // The entry is not removed here. For example, a plugin timeout leaves the
                    // request to be checked again one interval later.
                    ctx.ops.error { "Async NetParams Signing Request with id $requestId status check failed, will retry on next run: ${e.message}" }
                }
            }
        }, 0, STATUS_CHECK_INTERVAL_MILLIS, TimeUnit.MILLISECONDS)
    }

    private fun persistNetParamsData(requestId: String, networkParameters: UnsignedNetworkParametersData, signingData: NMSigningData) {
        // use closes the repository once the save returns or throws.
        networkMapRepository().use { repository ->
            // Serialize the network parameters as that's what is signed
            val serializedNetParams = networkParameters.networkParameters.serialize()
            // Combines the signer certificate, its parent chain and the raw signature into one
            // signature object.
            val signature = DigitalSignatureWithCert(signingData.signerCertificate, signingData.parentCertsChain, signingData.signature)
            val signedNetParams = SignedDataWithCert(serializedNetParams, signature)

            // Only the signature is taken from signedNetParams. The unsigned parameters are stored
            // next to it.
            repository.saveNetworkParameters(networkParameters.networkParameters, signedNetParams.sig)
            ctx.ops.info { "Async NetParams Signing Request with id $requestId persisted." }
        }
    }
}
