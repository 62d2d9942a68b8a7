/*
 * Reads and submits certificate revocation lists over a direct revocation-service client, which
 * this repository builds and starts connecting when it is constructed. Each operation waits for
 * the socket to connect, sends one request and unwraps the response. When withTimeout is set, the
 * connection wait and the response wait are both limited by the socket config timeout, and
 * timeouts become socket exceptions. Otherwise both waits block with no limit. When a submission
 * comes back with a server error, it is raised as RepositoryException.
 */
package com.r3.enm.nsrepository.remote

import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.sockets.client.NSNettyClient
import com.r3.enm.corewrapper.sockets.DEFAULT_TIMEOUT
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketNotConnectedException
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketTimeoutException
import com.r3.enm.corewrapper.sockets.getWithTimeout
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsrepository.exception.RepositoryException
import com.r3.enm.nsutils.nsNetty
import com.r3.enm.servicesapi.revocation.handlers.CrlRetrievalResponseMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlSubmissionResponse
import com.r3.enm.servicesclients.revocation.RevocationServiceDirectClient
import java.net.InetSocketAddress
import java.security.cert.X509CRL
import java.time.Instant
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Direct remote repository implementation
 */
class RemoteDirectCertificateRevocationListRepository(remoteService: RuntimeRemoteENMServiceConfig,
                                                      ctx_: LoggingContext,
                                                      withTimeout: Boolean = true) : RemoteCertificateRevocationListRepository<RevocationServiceDirectClient>(remoteService, ctx_, withTimeout) {

    /**
     * Fetches the list held by the remote service once the socket is connected, and returns the
     * response's crl field as it is.
     */
    override fun getCertificateRevocationList(authenticationToken: String?): X509CRL? {
        opsLogger.info("Requesting the current revocation list for Identity Manager issuer.")
        val nsClient = (client as NSNettyClient)

        val crl = if (withTimeout) {
            val timeout = nsClient.config.timeout
            try {
                // A null timeout falls back to DEFAULT_TIMEOUT. A timeout during the connection
                // wait is reported as not-connected rather than as a timeout.
                nsClient.waitForConnection().get(timeout
                        ?: DEFAULT_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                throw NetworkServicesSocketNotConnectedException("", e)
            }
            // The response is cast to CrlRetrievalResponseMessage, so a response of any other type
            // fails with ClassCastException. Only a TimeoutException is caught here, and it is
            // logged before being rethrown.
            try {
                (client.crlRetrieval().getWithTimeout(timeout) as CrlRetrievalResponseMessage).crl
            } catch (e: TimeoutException) {
                ctx.ops.error("Connection timeout: ${e.message ?: "---"}")
                throw NetworkServicesSocketTimeoutException("Connection timeout when communicating with the counter party: ${e.message
                        ?: "---"}")
            }
        } else {
            // This blocks until the connection attempt ends. A false result means the attempt
            // failed, so no request is sent.
            if (nsClient.waitForConnection().get() == false)
                throw NetworkServicesSocketNotConnectedException("Unsuccessful connection attempt")
            // There is no limit on this wait for the response.
            client.crlRetrieval().get().crl
        }

        return crl
    }

    /**
     * Submits the list with its metadata, and returns normally only when the response carries no
     * error message.
     */
    override fun saveCertificateRevocationList(crl: X509CRL, issuer: String?, signedBy: String, revokedAt: Instant, revokedRequests: Set<String>, authenticationToken: String?) {
        opsLogger.info("Submitting new revocation list: crl = $crl, issuer=$issuer, signedBy=$signedBy, revokedAt=$revokedAt")
        val nsClient = (client as NSNettyClient)

        if (withTimeout) {
            val timeout = nsClient.config.timeout
            try {
                nsClient.waitForConnection().get(timeout
                        ?: DEFAULT_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                throw NetworkServicesSocketNotConnectedException("", e)
            }

            // RepositoryException is not a TimeoutException, so the catch below lets it pass
            // through unchanged.
            try {
                // A server error message is thrown as a RepositoryException.
                val errorMessage = (client.saveCertificateRevocationList(crl, issuer, signedBy, revokedAt, revokedRequests).getWithTimeout(timeout) as CrlSubmissionResponse).errorMessage
                if (errorMessage != null) {
                    throw RepositoryException("Server error: $errorMessage")
                }
            } catch (e: TimeoutException) {
                ctx.ops.error("Connection timeout: ${e.message ?: "---"}")
                throw NetworkServicesSocketTimeoutException("Connection timeout when communicating with the counter party: ${e.message
                        ?: "---"}")
            }
        } else {
            // These are the same checks as in the timed branch, but neither the connection wait
            // nor the response wait has a limit.
            if (nsClient.waitForConnection().get() == false)
                throw NetworkServicesSocketNotConnectedException("Unsuccessful connection attempt")
            val errorMessage = client.saveCertificateRevocationList(crl, issuer, signedBy, revokedAt, revokedRequests).get().errorMessage
            if (errorMessage != null) {
                throw RepositoryException("Server error: $errorMessage")
            }
        }
    }

    /**
     * Built with reconnect always on, whatever remoteService.reconnect() says, so the base
     * class only warns about that setting.
     */
    override val client = RevocationServiceDirectClient(InetSocketAddress(remoteService.host(), remoteService.port()), SocketConfig(remoteService.verbose(),
            reconnect = true,
            sslConfig = remoteService.ssl?.nsNetty()), ctx)

    /**
     * Property initialisers and init blocks run in the order they are declared, so this block must
     * stay after client, or connect would be called on an uninitialised field. The connection
     * attempt started here is the one both methods above wait on.
     */
    init {
        client.connect()
    }
}
