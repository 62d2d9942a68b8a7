/*
 * Reads approved certificate signing requests from an identity manager service and submits signed
 * certificate paths back to it, over a direct socket client. Both operations follow the same
 * sequence: wait on the connection future started at construction, send the request, and treat a
 * null reply as a RepositoryException. The withTimeout flag chooses a bounded connection wait with
 * timeouts mapped to network-services exceptions, or an unbounded connection wait whose request is
 * still limited by the config timeout.
 */
package com.r3.enm.nsrepository.remote

import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.corewrapper.sockets.DEFAULT_TIMEOUT
import com.r3.enm.corewrapper.sockets.getWithTimeout
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketNotConnectedException
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketTimeoutException
import com.r3.enm.logging.LoggingContext
import com.r3.enm.model.CertificateSigningRequest
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsrepository.exception.RepositoryException
import com.r3.enm.nsutils.nsNetty
import com.r3.enm.servicesclients.identitymanager.IdentityManagerServiceClient
import java.net.InetSocketAddress
import java.security.cert.CertPath
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class RemoteDirectCertificateSigningRequestRepository(
    remoteService: RuntimeRemoteENMServiceConfig,
    ctx_: LoggingContext,
    withTimeout: Boolean = true
) : RemoteCertificateSigningRequestRepository<IdentityManagerServiceClient>(remoteService, ctx_, withTimeout) {

    /**
     * The service's configured timeout goes into SocketConfig, so client.config.timeout limits
     * both the connection wait and each request wait below.
     */
    override val client = IdentityManagerServiceClient(
        remoteAddress = InetSocketAddress(remoteService.host(), remoteService.port().toInt()),
        config = SocketConfig(verbose = remoteService.verbose(), sslConfig = remoteService.ssl?.nsNetty(), timeout = remoteService.timeout()),
        ctx = ctx
    )

    /**
     * The client does not connect by itself: init starts its connection at construction, and the
     * methods below only wait for it.
     */
    init {
        client.connect()
    }

    override fun retrieveApprovedRequests(authenticationToken: String?): Set<CertificateSigningRequest> {
        opsLogger.info("Requesting approved certificate signing requests...")
        if (withTimeout) {
            // Wait for connection to complete
            try {
                // A null config timeout falls back to DEFAULT_TIMEOUT, converted to milliseconds
                // to match the unit passed.
                client.waitForConnection().get(client.config.timeout ?: DEFAULT_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)
            } catch (ex: TimeoutException) {
                throw NetworkServicesSocketNotConnectedException("", ex)
            }
            try {
                // A null reply becomes a RepositoryException. trimMargin strips the indentation
                // and the bar, so the message keeps a single line break between its two parts.
                return client.getApprovedRequests().getWithTimeout(client.config.timeout)?.requests
                        ?: throw RepositoryException("""Connection error while retrieving
                            |certificate approved signing requests.""".trimMargin())
            } catch (ex: TimeoutException) {
                // Logged on the ops logger before rethrowing. A timeout without a message shows as
                // three dashes.
                ctx.ops.error("Connection timeout: ${ex.message ?: "---"}")
                throw NetworkServicesSocketTimeoutException("Connection timeout when communicating with the counter party: ${ex.message ?: "---"}")
            }
        } else {
            // Wait for connection to complete
            if (!client.waitForConnection().get()) {
                throw NetworkServicesSocketNotConnectedException("Unsuccessful connection attempt")
            }
            // In this branch only the connection wait is unbounded. A TimeoutException from this
            // request is not caught, so it reaches the caller untranslated.
            return client.getApprovedRequests().getWithTimeout(client.config.timeout)?.requests
                    ?: throw RepositoryException("""Connection error while retrieving
                            |certificate approved signing requests.""".trimMargin())
        }
    }


    override fun putCertificatePath(requestId: String, certPath: CertPath, signedBy: String, authenticationToken: String?) {
        if (withTimeout) {
            // Wait for connection to complete
            try {
                client.waitForConnection().get(client.config.timeout ?: DEFAULT_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)
            } catch (ex: TimeoutException) {
                throw NetworkServicesSocketNotConnectedException("", ex)
            }
            // Nothing is returned. Reading id only forces the null check, so a missing reply
            // raises RepositoryException and a present reply is otherwise discarded.
            try {
                (client.submitCertificate(requestId, signedBy, certPath).getWithTimeout(client.config.timeout)
                        ?: throw RepositoryException("""Connection error while saving
                            |certificate path.""".trimMargin())).id
            } catch (ex: TimeoutException) {
                ctx.ops.error("Connection timeout: ${ex.message ?: "---"}")
                throw NetworkServicesSocketTimeoutException("Connection timeout when communicating with the counter party: ${ex.message ?: "---"}")
            }
        } else {
            // Wait for connection to complete
            if (!client.waitForConnection().get()) {
                throw NetworkServicesSocketNotConnectedException("Unsuccessful connection attempt")
            }
            (client.submitCertificate(requestId, signedBy, certPath).getWithTimeout(client.config.timeout)
                    ?: throw RepositoryException("""Connection error while saving
                            |certificate path.""".trimMargin())).id
        }
    }


}
