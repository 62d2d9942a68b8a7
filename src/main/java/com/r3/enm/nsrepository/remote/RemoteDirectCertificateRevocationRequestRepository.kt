/*
 * Fetches the set of approved certificate revocation requests from a remote revocation service,
 * using a direct socket client built from the runtime service config. The query first waits on the
 * client's pending connection and then sends the request. withTimeout chooses between two modes:
 * bounded waits that turn timeouts into network-services exceptions, or unbounded waits that block
 * until the futures finish.
 */
package com.r3.enm.nsrepository.remote

import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.corewrapper.sockets.DEFAULT_TIMEOUT
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketNotConnectedException
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketTimeoutException
import com.r3.enm.corewrapper.sockets.getWithTimeout
import com.r3.enm.logging.LoggingContext
import com.r3.enm.model.CertificateRevocationRequest
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsutils.nsNetty
import com.r3.enm.servicesclients.revocation.RevocationServiceDirectClient
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Constructing this opens the socket. The client does not connect by itself, so init starts the
 * connection, and each call only waits for it to finish.
 */
class RemoteDirectCertificateRevocationRequestRepository(
    remoteService: RuntimeRemoteENMServiceConfig,
    ctx_: LoggingContext,
    withTimeout: Boolean = true
) : RemoteCertificateRevocationRequestRepository<RevocationServiceDirectClient>(remoteService, ctx_, withTimeout) {

    /**
     * No timeout is passed to SocketConfig here, so client.config.timeout is whatever SocketConfig
     * supplies by default, and the waits below depend on it.
     */
    override val client = RevocationServiceDirectClient(
        remoteAddress = InetSocketAddress(remoteService.host(), remoteService.port().toInt()),
        config = SocketConfig(verbose = remoteService.verbose(), sslConfig = remoteService.ssl?.nsNetty()),
        ctx = ctx
    )

    init {
        client.connect()
    }

    override fun getApprovedRevocationRequests(authenticationToken: String?): Set<CertificateRevocationRequest> {
        if (withTimeout) {
            // Wait for connection to complete
            try {
                // A null config timeout falls back to DEFAULT_TIMEOUT in milliseconds. Only
                // TimeoutException is translated; other failures of the future propagate
                // unchanged.
                client.waitForConnection().get(client.config.timeout ?: DEFAULT_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)
            } catch (ex: TimeoutException) {
                throw NetworkServicesSocketNotConnectedException("", ex)
            }
            try {
                // A null reply fails the non-null assertion with a NullPointerException rather
                // than a repository error.
                return this.client.approvedCertificateRevocationRequests().getWithTimeout(client.config.timeout)!!.data
            } catch (ex: TimeoutException) {
                ctx.ops.error("Connection timeout: ${ex.message ?: "---"}")
                throw NetworkServicesSocketTimeoutException("Connection timeout when communicating with the counter party: ${ex.message ?: "---"}")
            }
        } else {
            // Wait for connection to complete
            if (client.waitForConnection().get()) {
                // With withTimeout off, both get calls block without limit. A false connection
                // result becomes a not-connected exception instead of sending the request.
                return this.client.approvedCertificateRevocationRequests().get().data
            } else {
                throw NetworkServicesSocketNotConnectedException("Unsuccessful connection attempt")
            }
        }
    }

}
