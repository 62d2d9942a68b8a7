/*
 * Signs batches of certificate signing requests through a subclass-supplied sign step and writes
 * the certificate paths of completed ones to a repository. It then returns the requests that are
 * still pending. signRequests runs the steps in order: sign, keep COMPLETED results, persist them,
 * pick PENDING results, log every outcome, then map pending responses back to their original
 * requests. Logging also records each pending response in the shared asyncRequests map, so pending
 * entries build up across calls on the same instance.
 */
package com.r3.corda.networkmanage.common.signer.csr

import com.r3.appeng.accounts.client.UserInfo
import com.r3.corda.networkmanage.common.LoggingRenderer
import com.r3.corda.networkmanage.common.Renderer
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.model.CertificateSigningRequest
import com.r3.enm.nsrepository.CertificateSigningRequestRepository
import com.r3.enm.nsrepository.exception.RepositoryException
import com.r3.enm.signingpluginapi.ca.CSRResponse
import com.r3.enm.signingpluginapi.common.SigningStatus
import java.util.concurrent.ConcurrentHashMap

/**
 * The repository factory is invoked once for each request that persist writes, so no repository
 * instance is shared between writes.
 */
abstract class CertificateSigningRequestSigner(
        protected val makeRemoteRepository: (() -> CertificateSigningRequestRepository),
        ctx_: LoggingContext) : ENMLoggable {
    override val ctx = ctx_.subContext("CertificateSigningRequestSigner")

    // Remote async signing requests that are still pending, keyed by CSR request id.
    protected val asyncRequests = ConcurrentHashMap<String, CSRResponse>()

    /**
     * Attempt to sign all supplied requests, returning the still pending requests mapped to their responses
     */
    fun signRequests(toSign: Map<String, CertificateSigningRequest>,
                     headless: Boolean = true,
                     renderer: Renderer = LoggingRenderer(ctx),
                     userInfo: UserInfo? = null): Map<CertificateSigningRequest, CSRResponse> {

        // Submit all requests for signing.
        val signingResults = sign(toSign, headless, renderer, userInfo)

        // Determine which are actually signed.
        val signed = signingResults.filter { it.value.status == SigningStatus.COMPLETED }

        // Persist the certpath etc. to the repository
        val signedAndPersisted = mutableMapOf<String, CSRResponse>()
        // Requests whose signing completed but whose write threw a RepositoryException; they end
        // up in neither signedAndPersisted nor the returned map.
        val signedButFailedToPersist = mutableMapOf<String, CSRResponse>()
        persist(signed, signedButFailedToPersist, signedAndPersisted, renderer, userInfo)

        // Only PENDING counts as not yet signed; any other non-COMPLETED status ends up in the
        // Failed branch of logRequestStatus.
        val notYetSigned = signingResults.filter { it.value.status == SigningStatus.PENDING && !signedButFailedToPersist.containsKey(it.key) }

        // Must run after notYetSigned is built, because logging is also what stores pending
        // responses in asyncRequests.
        logRequestStatus(toSign, signedAndPersisted, notYetSigned, userInfo)

        // Only pending requests with a request id are remapped to their CertificateSigningRequests.
        return notYetSigned.filter { it.value.requestId != null }.mapNotNull { requestIdToResponse ->
            // remap
            val originalRequest = toSign[requestIdToResponse.key]
            // A pending response keyed by an id missing from toSign is dropped with a warning
            // instead of failing the whole batch.
            if (originalRequest != null) {
                originalRequest to requestIdToResponse.value
            } else {
                ctx.ops.warn { "CSR request with id ${requestIdToResponse.key} was not present amongst the original CSR requests." }
                null
            }
        }.toMap()
    }

    /**
     * Submit the given requests for signing, returning the results.
     */
    protected abstract fun sign(toSign: Map<String, CertificateSigningRequest>,
                                headless: Boolean = true,
                                renderer: Renderer = LoggingRenderer(ctx),
                                userInfo: UserInfo? = null): Map<String, CSRResponse>

    /**
     * Get the CSRResponse for the given requestId.
     */
    abstract fun getRequestStatus(requestId: String) : CSRResponse?

    protected fun persist(toPersist: Map<String, CSRResponse>,
                          failed: MutableMap<String, CSRResponse>,
                          succeeded: MutableMap<String, CSRResponse>,
                          renderer: Renderer,
                          userInfo: UserInfo?) {
        // Each request is written on its own, so a RepositoryException for one request does not
        // stop the others; other exception types propagate to the caller.
        toPersist.forEach { (requestId, signed) ->
            val signingData = signed.csrSigningData
            // A completed response without signing data goes into neither map, so logRequestStatus
            // later reports it as Failed.
            if (signingData != null) {
                try {
                    ctx.ops.info { "Persisting CSR: $signed" }
                    val repository = this.makeRemoteRepository.invoke()
                    repository.putCertificatePath(
                            requestId,
                            signingData.certPath,
                            signingData.signers
                    )
                    // Recorded as succeeded only after putCertificatePath returns without
                    // throwing.
                    succeeded[requestId] = signed
                } catch (e: RepositoryException) {
                    // Falls back to the exception class name so the renderer and the loggers never
                    // receive a null message.
                    val msg = e.message ?: "Exception ${e::class.java} with empty message."
                    renderer.printLine(msg)
                    opsLogger.error(msg)
                    auditLogger.error(msg, userInfo = userInfo)

                    failed[requestId] = signed

                }
            } else {
                ctx.ops.error { "Could not persist CSR with id $requestId, no signing data was provided." }
            }

        }
    }

    private fun logRequestStatus(
            all: Map<String, CertificateSigningRequest>,
            signed: Map<String, CSRResponse>,
            pending: Map<String, CSRResponse>,
            userInfo: UserInfo?) {
        // The position logged is index + 1, in the map's iteration order; for example, the third
        // entry is logged as "Succeeded - 3".
        all.toList().forEachIndexed { index, csrRequest ->
            ctx.ops.info { "processing request: $csrRequest" }
            when {
                // Succeeded is checked before pending, and a request in neither map is logged as
                // Failed, including requests whose signing completed but whose write failed.
                signed.containsKey(csrRequest.first) -> ctx.withLoggers(opsLogger, auditLogger).forEach { it.info("Succeeded - ${index + 1}: subject=\"${csrRequest.second.pkcS10CertificationRequest.subject}\", requestId=\"${csrRequest.first}\"", userInfo = userInfo) }
                pending.containsKey(csrRequest.first) -> {
                    // The lookup cannot return null here because containsKey was checked in the
                    // branch condition.
                    val csrResponse = pending[csrRequest.first]!!
                    ctx.withLoggers(opsLogger, auditLogger).forEach { it.error("Not yet finished - ${index + 1}: subject=\"${csrRequest.second.pkcS10CertificationRequest.subject}\", requestId=\"${csrRequest.first}\", request ID for later check =\"${csrResponse.requestId}\"", userInfo = userInfo) }
                    // Stored under the original CSR id rather than the response's requestId, and
                    // this class never removes entries from the map.
                    asyncRequests[csrRequest.first] = csrResponse
                }
                else -> ctx.withLoggers(opsLogger, auditLogger).forEach { it.error("Failed - ${index + 1}: subject=\"${csrRequest.second.pkcS10CertificationRequest.subject}\", requestId=\"${csrRequest.first}\"", userInfo = userInfo) }
            }
        }
    }
}
