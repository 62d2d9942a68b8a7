/*
 * Signs Certificate Revocation Lists from three entry points: the interactive menu, the headless
 * run and the hash-checked sign call that carries a user. Each entry point fetches the current
 * list and the approved revocation requests, each through a newly built direct repository that is
 * closed after its one call. It then passes both to the lazily built CRL signer. Request status
 * for delayed signing is read back from that same signer.
 */
package com.r3.enm.services.signer.process

import com.r3.appeng.accounts.client.UserInfo
import com.r3.corda.networkmanage.common.LoggingRenderer
import com.r3.corda.networkmanage.common.Menu
import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.common.signer.Signer
import com.r3.corda.networkmanage.common.signer.SigningDelayedException
import com.r3.corda.networkmanage.common.signer.crl.CertificateRevocationListSigner
import com.r3.corda.networkmanage.common.signer.crl.DefaultCertificateRevocationListSigner
import com.r3.corda.networkmanage.common.signer.crl.PluginCertificateRevocationListSigner
import com.r3.corda.networkmanage.signer.process.SigningTask
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsrepository.remote.RemoteCertificateRevocationListRepository
import com.r3.enm.nsrepository.remote.RemoteCertificateRevocationRequestRepository
import com.r3.enm.nsrepository.remote.RemoteDirectCertificateRevocationListRepository
import com.r3.enm.nsrepository.remote.RemoteDirectCertificateRevocationRequestRepository
import com.r3.enm.signingpluginapi.ca.CASigningPlugin
import com.r3.enm.signingpluginapi.ca.CRLResponse
import net.corda.core.serialization.serialize
import java.net.URL
import java.security.cert.X509CRL
import java.time.Duration

/**
 * Adds the revocation requests approved at the Identity Manager to its current Certificate
 * Revocation List and signs the new list, with the signer when one is given, otherwise with the CA
 * plugin.
 */
class CrlSigningTask private constructor(signer: Signer?,
                                         private val caSigningPlugin: CASigningPlugin?,
                                         private val revocationService: RuntimeRemoteENMServiceConfig,
                                         private val updatePeriod: Duration,
                                         private val crlDistributionPoint: URL?,
                                         override val ctx: LoggingContext) : SigningTask(signer, ctx) {

    /**
     * make converts updatePeriod from milliseconds to a Duration, so 86400000 becomes one day. It
     * also gives the task its own logging sub-context.
     */
    companion object {
        /**
         * @param signer key that signs the list. If null the plugin must be not null
         * @param revocationService revocation socket of the Identity Manager
         * @param updatePeriod milliseconds to the next update that each signed list announces
         */
        fun make(signer: Signer?,
                 caSigningPlugin: CASigningPlugin?,
                 revocationService: RuntimeRemoteENMServiceConfig,
                 updatePeriod: Long,
                 crlDistributionPoint: URL?,
                 ctx: LoggingContext) = CrlSigningTask(signer, caSigningPlugin, revocationService, Duration.ofMillis(updatePeriod), crlDistributionPoint, ctx.subContext("CrlSigningTask"))
    }

    /**
     * The signer takes precedence over the plugin. Built once, on first use; each save opens and
     * closes its own repository.
     */
    private val crlSigner: CertificateRevocationListSigner by lazy {
        // requireNotNull runs only on first use of crlSigner with a signer, so a missing
        // distribution point fails at signing time and not in make. If this initializer throws,
        // Kotlin's lazy retries it on the next access.
        signer?.let { DefaultCertificateRevocationListSigner({ makeCrlRepository(true) }, updatePeriod, requireNotNull(crlDistributionPoint) { "crlDistributionPoint must be set" }, it, ctx) }
                ?: caSigningPlugin?.let { PluginCertificateRevocationListSigner({ makeCrlRepository(true) }, it, ctx) }
                ?: throw IllegalStateException("Either plugin or signer must be present")
    }

    /**
     * Every call in this class passes true, so the repositories are always built with a timeout.
     */
    fun makeCrrRepository(withTimeout: Boolean): RemoteCertificateRevocationRequestRepository<*> =
            RemoteDirectCertificateRevocationRequestRepository(revocationService, ctx, withTimeout)

    fun makeCrlRepository(withTimeout: Boolean): RemoteCertificateRevocationListRepository<*> =
            RemoteDirectCertificateRevocationListRepository(revocationService, ctx, withTimeout)

    override fun run(renderer: Renderer) {
        Menu(renderer).withExceptionHandler { processError(it, renderer) }
                .addItem("1", "Sign and persist Certificate Revocation List", { fetchAndSign(renderer, false) })
                .addItem("2", "Check an existing request via an ID", { checkExistingSigningRequest(renderer) })
                .setExitOption("3", "Exit")
                .showMenu()
    }

    /**
     * Only SigningDelayedException is caught here, and its requestId is the ID that menu option 2
     * asks for. Any other exception propagates to the caller.
     */
    override fun runHeadless(renderer: Renderer) {
        try {
            fetchAndSign(renderer, true)
        } catch (e: SigningDelayedException) {
            renderer.printLine("Signing hasn't finished yet, please check back later with the following id: ${e.requestId}")
        }
    }

    private fun fetchAndSign(renderer: Renderer, headless: Boolean) {
        renderer.printLine("Fetching the current Certificate Revocation List from the Identity Manager")
        // The current list is fetched through a repository that is closed before signing starts.
        // It is null when no list exists yet, and that null is passed on as the base list.
        sign(makeCrlRepository(true).use { it.getCertificateRevocationList() }, headless, renderer, null)
    }

    /**
     * Signs only if the hash of the serialized current list still equals [crlHash] (null when there
     * is no list yet), so that a list replaced in between is not overwritten.
     */
    fun sign(crlHash: String?, userInfo: UserInfo): String? {
        // The list is fetched again rather than taken from the caller, so the hash check compares
        // against what the Identity Manager holds right now.
        val currentCrl = makeCrlRepository(true).use { it.getCertificateRevocationList() }
        // A missing list gives null, so a null crlHash matches only when there is no list. For
        // example, if a list is stored and the caller passes null, the call throws.
        if (currentCrl?.serialize()?.hash?.toString() != crlHash) {
            throw RPCContentException("There is no Certificate Revocation List with $crlHash hash. It may be already replaced. Please " +
                    "fetch again the Certificate Revocation List and try again.", AdminRpcErrors.SIGNER_SIGNABLE_MATERIAL_CONCURRENT_CHANGE)
        }
        // This path always signs headless and writes progress to the logging renderer, and
        // userInfo goes on to the signer.
        return sign(currentCrl, true, LoggingRenderer(ctx), userInfo)
    }

    private fun sign(currentCrl: X509CRL?, headless: Boolean, renderer: Renderer, userInfo: UserInfo?): String {
        // The approved requests are fetched anew on each call, through their own repository, which
        // is closed before the signer runs.
        val approved = makeCrrRepository(true).use { it.getApprovedRevocationRequests() }
        renderer.printLine("Signing a Certificate Revocation List with ${approved.size} new revocation requests")
        val crl = crlSigner.createSignedCRL(approved, currentCrl, headless, renderer, userInfo)
        renderer.printLine("Successfully signed and persisted the Certificate Revocation List")
        // getRevokedCertificates returns null for a list with no entries, which is reported as 0.
        // A signed list holding 7 entries with 2 approved requests reports "Revoked certificates:
        // 7, added: 2".
        return "Revoked certificates: ${crl.revokedCertificates?.size ?: 0}, added: ${approved.size}"
    }

    /**
     * Accessing crlSigner here builds it on first use, so this throws when neither a signer nor a
     * plugin is set. The menu reports a null status as not found.
     */
    fun getRequestStatus(requestId: String): CRLResponse? = crlSigner.getRequestStatus(requestId)

    private fun checkExistingSigningRequest(renderer: Renderer) {
        val id = renderer.readInput("Please enter the request ID you would like to track: ")
        // Only a null input is rejected here; any other text goes to the status lookup as given.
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
