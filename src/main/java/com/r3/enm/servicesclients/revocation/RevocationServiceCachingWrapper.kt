/*
 * Wraps a revocation client so that synchronous CRL retrieval survives remote failures. Each
 * successful call stores the response in a Caffeine cache keyed by issuer, with a null issuer
 * filed under the default issuer. When a call throws, any cached response for that key is returned
 * and a reload is started; otherwise the exception propagates. The cache loader calls back into
 * the same retrieval method. All other operations, including promise-based retrieval, go straight
 * to the wrapped client.
 */
package com.r3.enm.servicesclients.revocation

import com.github.benmanes.caffeine.cache.Caffeine
import com.github.benmanes.caffeine.cache.LoadingCache
import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.servicesapi.revocation.handlers.CrlRetrievalResponseMessage
import com.r3.enm.servicesapi.revocation.handlers.RevocationPingResponse
import com.r3.enm.servicesclients.ping.ENMServiceClient
import java.net.SocketAddress
import java.security.cert.X509CRL
import java.time.Instant
import java.util.concurrent.TimeUnit

/**
 * A wrapper for a [RevocationServiceClient] that caches responses so that if a call to a remote NS Revocation service
 * fails, the previous response can be returned.
 *
 * In the event of connectivity issues with the remote service, the most recently retrieved CRL for an issuer will
 * remain available.
 */
class RevocationServiceCachingWrapper(
        remoteAddress: SocketAddress,
        config: SocketConfig,
        override val ctx: LoggingContext,
        private val client: RevocationServiceDirectClient = RevocationServiceDirectClient(
                remoteAddress, config, ctx
        ),
        private val defaultIssuer: String
) : RevocationServiceClient, ENMServiceClient<RevocationPingResponse>, ENMLoggable {

    companion object {
        private const val LONG_TIMEOUT_SECONDS = 60L
    }

    /**
     * No size or expiry limits are set, so an entry stays until a later success or reload replaces
     * it.
     */
    private val crlCache: LoadingCache<String, CrlRetrievalResponseMessage> = Caffeine
            .newBuilder()
            .build {
                crlRetrieval(it, LONG_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            }

    init {
        // Starts loading the default issuer's CRL at construction, so a fallback entry can exist
        // before the first call.
        crlCache.refresh(defaultIssuer)
    }

    override fun crlRetrieval(issuer: String?, timeout: Long, unit: TimeUnit): CrlRetrievalResponseMessage {
        // Responses without an explicit issuer are cached under the default issuer.
        val providedOrDefaultIssuer = issuer ?: defaultIssuer

        return try {
            // The client receives the original issuer, which may be null; only the cache key uses
            // the default.
            val message = client.crlRetrieval(issuer, timeout, unit)
            crlCache.put(providedOrDefaultIssuer, message)
            message
        } catch (e: Exception) {
            opsLogger.warn(
                    "Exception whilst attempting to retrieve the Identity Manager CRL from Revocation service: " +
                            "${e.message}. Falling back to using previous CRL response."
            )
            // Checked through the map view so that a missing key does not start a blocking load.
            if (crlCache.asMap().containsKey(providedOrDefaultIssuer)) {
                val cached = crlCache[providedOrDefaultIssuer]!!
                // Queues a reload through the loader while the older response is returned now.
                crlCache.refresh(providedOrDefaultIssuer)
                cached
            } else {
                throw e
            }
        }

    }

    override fun crlRetrieval(issuer: String?) = client.crlRetrieval(issuer)
    override fun approvedCertificateRevocationRequests() = client.approvedCertificateRevocationRequests()
    override fun saveCertificateRevocationList(crl: X509CRL, issuer: String?, signedBy: String, revokedAt: Instant, revokedRequests: Set<String>) =
            client.saveCertificateRevocationList(crl, issuer, signedBy, revokedAt, revokedRequests)
    override fun pingServer() = client.pingServer()
    override fun connect() = client.connect()
    override fun close() = client.close()
}
