package com.r3.enm.servicesclients.revocation

import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.sockets.client.NSNettyClient
import com.r3.enm.core.sockets.client.NSSocketMessagePromise
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.servicesapi.revocation.RevocationProtocol
import com.r3.enm.servicesapi.revocation.handlers.ApprovedCertificateRevocationRequestsResponseMessage
import com.r3.enm.servicesapi.revocation.handlers.ApprovedCertificateRevocationRequestsRetrievalMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlRetrievalMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlRetrievalResponseMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlSubmissionMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlSubmissionResponse
import com.r3.enm.servicesapi.revocation.handlers.RevocationPingMessage
import com.r3.enm.servicesapi.revocation.handlers.RevocationPingResponse
import com.r3.enm.servicesapi.revocation.payload.CertificateRevocationListSubmission
import com.r3.enm.servicesclients.ping.ENMServiceClient
import io.netty.buffer.ByteBuf
import net.corda.core.internal.uncheckedCast
import java.net.SocketAddress
import java.security.cert.X509CRL
import java.time.Instant
import java.util.concurrent.TimeUnit

/**
 * A client for interfacing with the NS Revocation service.
 */
class RevocationServiceDirectClient(
        remoteAddress: SocketAddress,
        config: SocketConfig,
        override val ctx: LoggingContext
) : NSNettyClient(
        remoteAddress,
        RevocationProtocolClientDispatcher(ctx),
        { i: Int, b: ByteBuf -> RevocationProtocol.values()[i].fromStream(b) },
        NSNettyLogWrapper(ctx, "Revocation Client"),
        config
), RevocationServiceClient, ENMServiceClient<RevocationPingResponse>, ENMLoggable {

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
    override fun crlRetrieval(issuer: String?, timeout: Long, unit: TimeUnit): CrlRetrievalResponseMessage {
        // Waits at most five seconds for the connection, apart from the caller's timeout, so a
        // call may take five seconds plus that timeout. A false result fails require; a connection
        // still pending after five seconds throws from the get instead.
        require(
                waitForConnection()[SHORT_TIMEOUT_SECONDS, TimeUnit.SECONDS]
        ) { "Could not connect to the revocation server." }
        // Blocks up to the caller's timeout; the get throws if the reply is late, and a null
        // result fails the non-null assertion.
        return crlRetrieval(issuer)[timeout, unit]!!
    }

    /**
     * Asynchronously request the latest CRL for a specific issuing certificate, or the default CRL if no issuer is
     * given.
     *
     * @param issuer The issuer for which a CRL should be returned.
     * @return Promise of [CrlRetrievalResponseMessage] containing the latest CRL available.
     */
    override fun crlRetrieval(issuer: String?): NSSocketMessagePromise<CrlRetrievalResponseMessage> =
            uncheckedCast(writeAndRead(CrlRetrievalMessage(issuer)))

    /**
     * Asynchronously request all the approved certificate revocation requests for signing into a CRL.
     *
     * @return Promise of [ApprovedCertificateRevocationRequestsResponseMessage] containing the approved certificate
     *   revocation requests.
     */
    override fun approvedCertificateRevocationRequests(): NSSocketMessagePromise<ApprovedCertificateRevocationRequestsResponseMessage> =
            uncheckedCast(writeAndRead(
                    ApprovedCertificateRevocationRequestsRetrievalMessage()
            ))

    /**
     * Asynchronously submit the certificate revocation list to the revocation service.
     *
     * @param crl The CRL to be saved.
     * @param issuer The issuer of [crl].
     * @param signedBy The certificate that signed [crl].
     * @param revokedAt The time this CRL was revoked.
     * @param revokedRequests The unique request IDs of the revocation requests signed into this CRL.
     *
     * @return Promise of a [CrlSubmissionResponse] for the submitted CRL.
     */
    override fun saveCertificateRevocationList(
            crl: X509CRL,
            issuer: String?,
            signedBy: String,
            revokedAt: Instant,
            revokedRequests: Set<String>
    ): NSSocketMessagePromise<CrlSubmissionResponse> {

        // The issuer sits outside the submission payload, which holds the CRL, signer and
        // revocation time; the revoked request IDs go alongside it.
        val message = CrlSubmissionMessage(
                issuer,
                CertificateRevocationListSubmission(
                        crl, signedBy, revokedAt
                ), revokedRequests
        )
        // The cast is not checked, so a reply of another type only fails where the value is used.
        return uncheckedCast(writeAndRead(message))
    }

    // RevocationPingResponse is one of the reply types registered with the dispatcher.
    override fun pingServer(): NSSocketMessagePromise<RevocationPingResponse> = uncheckedCast(writeAndRead(RevocationPingMessage()))

    companion object {
        // Bounds only the connection wait in the timed crlRetrieval, not the wait for a reply.
        private const val SHORT_TIMEOUT_SECONDS = 5L
    }
}
