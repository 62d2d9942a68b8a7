package com.r3.enm.services.signer.process

import com.r3.corda.networkmanage.common.Menu
import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.common.signer.Signer
import com.r3.corda.networkmanage.common.signer.csr.CertificateSigningRequestSigner
import com.r3.corda.networkmanage.common.signer.csr.DefaultCertificateSigningRequestSigner
import com.r3.corda.networkmanage.common.signer.csr.PluginCertificateSigningRequestSigner
import com.r3.corda.networkmanage.signer.process.SigningTask
import com.r3.enm.logging.LoggingContext
import com.r3.enm.model.CertificateSigningRequest
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsrepository.CertificateSigningRequestRepository
import com.r3.enm.nsrepository.remote.RemoteCertificateSigningRequestRepository
import com.r3.enm.nsrepository.remote.RemoteDirectCertificateSigningRequestRepository
import com.r3.enm.signingpluginapi.ca.CASigningPlugin
import com.r3.enm.signingpluginapi.ca.CSRResponse
import java.net.URL
import java.time.Duration

/**
 * Signs the certificate signing requests approved at the Identity Manager, with the signer when one
 * is given, otherwise with the CA plugin, and hands the certificate paths back to it.
 */
class CsrSigningTask private constructor(signer: Signer?,
                                         private val caSigningPlugin: CASigningPlugin?,
                                         private val identityManagerService: RuntimeRemoteENMServiceConfig,
                                         private val validDays: Duration,
                                         private val crlDistributionPoint: URL?,
                                         override val ctx: LoggingContext) : SigningTask(signer, ctx) {

    companion object {
        /**
         * @param signer key that signs the certificates. If null the plugin must be not null
         * @param identityManagerService issuance socket of the Identity Manager
         * @param validDays validity of the certificates signed
         */
        fun make(signer: Signer?,
                 caSigningPlugin: CASigningPlugin?,
                 identityManagerService: RuntimeRemoteENMServiceConfig,
                 validDays: Duration,
                 crlDistributionPoint: URL?,
                 ctx: LoggingContext) = CsrSigningTask(signer, caSigningPlugin, identityManagerService, validDays, crlDistributionPoint, ctx.subContext("CsrSigningTask"))
    }

    /**
     * Built once, on first use, since it polls the plugin for delayed requests from then on.
     */
    private val pluginSigner by lazy { caSigningPlugin?.let { PluginCertificateSigningRequestSigner({ makeRemoteRepository(true) }, it, ctx) } }

    fun makeRemoteRepository(withTimeout: Boolean): RemoteCertificateSigningRequestRepository<*> =
            RemoteDirectCertificateSigningRequestRepository(identityManagerService, ctx, withTimeout)

    /**
     * The signer takes precedence over the plugin. The default signer hands the certificate paths
     * back through [repository], which stays open for the caller to close.
     */
    private fun csrSigner(repository: () -> CertificateSigningRequestRepository): CertificateSigningRequestSigner =
            signer?.let { DefaultCertificateSigningRequestSigner(repository, crlDistributionPoint, validity = validDays, signer = it, ctx = ctx) }
                    ?: pluginSigner
                    ?: throw IllegalStateException("Either plugin or signer must be present")

    override fun run(renderer: Renderer) {
        Menu(renderer).withExceptionHandler { processError(it, renderer) }
                .addItem("1", "Sign and persist approved Certificate Signing Requests", { fetchAndSign(renderer, false) })
                .addItem("2", "Check an existing request via an ID", { checkExistingSigningRequest(renderer) })
                .setExitOption("3", "Exit")
                .showMenu()
    }

    override fun runHeadless(renderer: Renderer) = fetchAndSign(renderer, true)

    private fun fetchAndSign(renderer: Renderer, headless: Boolean) {
        renderer.printLine("Fetching approved certificate signing requests from the Identity Manager")
        makeRemoteRepository(true).use { repository ->
            val approved = repository.retrieveApprovedRequests()
            if (approved.isEmpty()) {
                renderer.printLine("There are no approved certificate signing requests to sign")
                return
            }
            renderer.printLine("Signing ${approved.size} certificate signing requests")
            val pending = csrSigner { repository }.signRequests(approved.associateBy { it.requestId }, headless, renderer)
            pending.forEach { (csr, response) ->
                renderer.printLine("Request ${csr.requestId} hasn't been signed yet, please check back later with the following id: ${response.requestId}")
            }
        }
    }

    /**
     * Signs the approved requests among [requestIds]; answers those still pending with the plugin's
     * responses.
     */
    fun sign(requestIds: Set<String>): Map<CertificateSigningRequest, CSRResponse> = makeRemoteRepository(true).use { repository ->
        val toSign = repository.retrieveApprovedRequests().filter { it.requestId in requestIds }.associateBy { it.requestId }
        csrSigner { repository }.signRequests(toSign)
    }

    fun getRequestStatus(requestId: String): CSRResponse? = csrSigner { makeRemoteRepository(true) }.getRequestStatus(requestId)

    private fun checkExistingSigningRequest(renderer: Renderer) {
        val id = renderer.readInput("Please enter the request ID you would like to track: ")
        if (id == null) {
            renderer.printError("Invalid ID")
            return
        }
        val requestStatus = getRequestStatus(id)
        if (requestStatus == null) {
            renderer.printError("Could not find status for request with id: $id " +
                    "please note that request status tracking is not supported " +
                    "when using the default signing without plugins.")
        } else {
            renderer.printLine("Status for request with id $id: ")
            renderer.printLine(requestStatus.status.toString())
        }
    }
}
