package com.r3.enm.servicesclients.revocation

import com.r3.enm.core.sockets.client.NSSocketMessagePromise
import com.r3.enm.servicesapi.revocation.handlers.ApprovedCertificateRevocationRequestsResponseMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlRetrievalResponseMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlSubmissionResponse
import io.netty.channel.ChannelFuture
import java.security.cert.X509CRL
import java.time.Instant
import java.util.concurrent.TimeUnit

/**
 * A client for interfacing with the NS Revocation service.
 */
interface RevocationServiceClient {

    /**
     * Request the latest CRL for a specific issuing certificate, or the default CRL if no issuer is given.
     *
     * If the CRL request is not successful before the timeout then an exception is thrown.
     *
     * @param issuer The issuer for which a CRL should be returned.
     * @param timeout The amount of time to wait to get the CRL.
     * @param unit The unit of time used with the timeout.
     * @return [CrlRetrievalResponseMessage] containing the latest CRL available.
     */
    fun crlRetrieval(issuer: String? = null, timeout: Long, unit: TimeUnit = TimeUnit.SECONDS): CrlRetrievalResponseMessage

    /**
     * Request the latest CRL for a specific issuing certificate, or the default CRL if no issuer is given.
     *
     * @param issuer The issuer for which a CRL should be returned.
     * @return Promise of a [CrlRetrievalResponseMessage] containing the latest CRL available.
     */
    fun crlRetrieval(issuer: String? = null): NSSocketMessagePromise<CrlRetrievalResponseMessage>

    /**
     * Request all the approved certificate revocation requests for signing into a CRL.
     *
     * @return Promise of an [ApprovedCertificateRevocationRequestsResponseMessage] containing the approved certificate
     *   revocation requests.
     */
    fun approvedCertificateRevocationRequests(): NSSocketMessagePromise<ApprovedCertificateRevocationRequestsResponseMessage>

    /**
     * Submit the certificate revocation list to the revocation service.
     *
     * @param crl The CRL to be saved.
     * @param issuer The issuer of [crl].
     * @param signedBy The certificate that signed [crl].
     * @param revokedAt The time this CRL was revoked.
     * @param revokedRequests The unique request IDs of the revocation requests signed into this CRL.
     *
     * @return Promise of a [CrlSubmissionResponse] for the submitted CRL.
     */
    fun saveCertificateRevocationList(
            crl: X509CRL,
            issuer: String? = null,
            signedBy: String,
            revokedAt: Instant,
            revokedRequests: Set<String>
    ): NSSocketMessagePromise<CrlSubmissionResponse>

    /** Open a connection to the remote Revocation Service. */
    fun connect(): ChannelFuture

    /** Close the connection to the remote Revocation Service. */
    fun close()
}
