/*
 * Implements the network map repository by calling a NetworkMapServiceClient directly over its
 * socket connection. Each of the four operations logs its request, waits for the client to
 * connect, sends one request and waits for the reply. Along the way it turns timeouts into socket
 * exceptions and a server errorMessage into a RepositoryException. The withTimeout flag from the
 * base class chooses between a connection wait bounded by the configured timeout and an unbounded
 * one. The client is created and connected lazily on the first operation, and close in the base
 * class closes it.
 */
package com.r3.enm.nsrepository.remote

import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.corewrapper.sockets.DEFAULT_TIMEOUT
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketNotConnectedException
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketTimeoutException
import com.r3.enm.corewrapper.sockets.getWithTimeout
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsrepository.exception.RepositoryException
import com.r3.enm.nsutils.nsNetty
import com.r3.enm.servicesapi.networkmap.payload.NetworkMapsData
import com.r3.enm.servicesapi.networkmap.payload.UnsignedNetworkParametersData
import com.r3.enm.servicesclients.networkmap.NetworkMapServiceClient
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import net.corda.core.internal.DigitalSignatureWithCert
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.node.NetworkParameters
import net.corda.nodeapi.internal.network.NetworkMap

/**
 * The implementation of the [NetworkMapRepository] to do
 * remote calls directly to the remote instance.
 *
 * If any failure is identified during the read/write operations,
 * the event is propagated in form to the exceptions thrown
 * saying which kind of failure happened.
 *
 * @param remoteService config of the remote service
 */
open class RemoteDirectNetworkMapRepository(
    remoteService: RuntimeRemoteENMServiceConfig,
    ctx_: LoggingContext,
    withTimeout: Boolean = true
) : RemoteNetworkMapRepository<NetworkMapServiceClient>(remoteService, ctx_, withTimeout) {

    /**
     * Built and connected on first use, so a subclass that supplies its own client never opens
     * this one. It always reconnects, whatever remoteService.reconnect() says. A null ssl config
     * leaves sslConfig null, and a null timeout() passes through as the request timeout.
     */
    override val client: NetworkMapServiceClient by lazy {
        remoteService.let {
            val address = it.address
            val verbose: Boolean = it.verbose()
            val sslCert = it.ssl?.nsNetty()
            val requestTimeout: Long? = it.timeout()
            // The ctx passed here is the base class's "RemoteNetworkMapRepository" sub-context,
            // not the ctx_ given to the constructor.
            NetworkMapServiceClient(address, SocketConfig(verbose, reconnect = true,
                sslConfig = sslCert, timeout = requestTimeout), ctx )
        }.also { it.connect() }
    }

    /**
     * Sends a signed network map and returns normally when the reply carries no errorMessage; a
     * null reply skips the let block and also counts as success.
     */
    override fun saveNewNetworkMap(networkId: String?, signedNetworkMap: SignedDataWithCert<NetworkMap>,
                                   authenticationToken: String?) {
        opsLogger.info("Submitting a network map: networkId=" + networkId)

        // On the timed path both the connection wait and the reply wait are bounded; the untimed
        // path below waits for the connection with no limit.
        if (withTimeout) {
            try {
                // Waits for the client's configured timeout in milliseconds or, when that is null,
                // DEFAULT_TIMEOUT converted to milliseconds; with a configured 5000 the wait gives
                // up after 5000 ms.
                client.waitForConnection().get(client.config.timeout ?: DEFAULT_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                // A connection that does not come up in time is reported with an empty message,
                // keeping the TimeoutException as the cause.
                throw NetworkServicesSocketNotConnectedException("", e)
            }

            // Only TimeoutException is caught, so the RepositoryException thrown inside this block
            // reaches the caller unchanged.
            try {
                // A server-reported errorMessage is thrown as a RepositoryException.
                client.saveNewNetworkMap(networkId, signedNetworkMap).getWithTimeout(client.config.timeout)?.errorMessage?.let {
                    throw RepositoryException("Server error: " + it)
                }
            } catch (e: TimeoutException) {

                // The timeout is logged on the ops channel before it is rethrown; a null exception
                // message is shown as "---".
                ctx.ops.error("Connection timeout: " + (e.message ?: "---"))
                throw NetworkServicesSocketTimeoutException("Connection timeout when communicating with the counter party: " + (e.message ?: "---"))
            }
        } else {
            // get() with no argument blocks until the connection attempt completes, and a false
            // result means the attempt failed.
            val connectionSuccessful = client.waitForConnection().get()
            if (!connectionSuccessful) throw NetworkServicesSocketNotConnectedException("Unsuccessful connection attempt")
            // On this path a TimeoutException from the reply wait is not converted and reaches the
            // caller as is.
            client.saveNewNetworkMap(networkId, signedNetworkMap)
                    .getWithTimeout(client.config.timeout)?.errorMessage?.let {
                        throw RepositoryException("Server error: " + it)
                    }
        }
    }

    /**
     * Follows the same connect, send and check sequence as saveNewNetworkMap, sending the
     * parameters together with an optional signature that is passed to the client as given.
     */
    override fun saveNetworkParameters(networkParameters: NetworkParameters, signature: DigitalSignatureWithCert?,
                                       authenticationToken: String?) {
        opsLogger.info("Submitting network parameters...")

        if (withTimeout) {

            try {
                client.waitForConnection().get(client.config.timeout ?: DEFAULT_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                throw NetworkServicesSocketNotConnectedException("", e)
            }

            try {
                // As with the network map, server errors are thrown.
                client.saveNetworkParameters(networkParameters, signature)
                        .getWithTimeout(client.config.timeout)?.errorMessage?.let {
                            throw RepositoryException("Server error: " + it)
                        }
            } catch (e: TimeoutException) {

                ctx.ops.error("Connection timeout: " + (e.message ?: "---"))
                throw NetworkServicesSocketTimeoutException("Connection timeout when communicating with the counter party: " + (e.message ?: "---"))
            }
        } else {

            val connectionSuccessful = client.waitForConnection().get()

            if (!connectionSuccessful) throw NetworkServicesSocketNotConnectedException("Unsuccessful connection attempt")

            client.saveNetworkParameters(networkParameters, signature)
                    .getWithTimeout(client.config.timeout)?.errorMessage?.let {
                        throw RepositoryException("Server error: " + it)
                    }
        }
    }

    /**
     * Returns the networkParameters field of the reply, or null when the reply itself is null;
     * connection and timeout handling match the save methods.
     */
    override fun getLatestUnsignedNetworkParameters(authenticationToken: String?): UnsignedNetworkParametersData? {
        opsLogger.info("Requesting latest unsigned network parameters...")

        if (withTimeout) {

            try {
                client.waitForConnection().get(client.config.timeout ?: DEFAULT_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                throw NetworkServicesSocketNotConnectedException("", e)
            }

            try {
                return client.latestUnsignedNetworkParametersRetrieval().getWithTimeout(client.config.timeout)?.networkParameters

            } catch (e: TimeoutException) {
                ctx.ops.error("Connection timeout: " + (e.message ?: "---"))
                throw NetworkServicesSocketTimeoutException("Connection timeout when communicating with the counter party: " + (e.message ?: "---"))

            }

        } else {
            val connectionSuccessful = client.waitForConnection().get()
            if (!connectionSuccessful) throw NetworkServicesSocketNotConnectedException("Unsuccessful connection attempt")

            return client.latestUnsignedNetworkParametersRetrieval().getWithTimeout(client.config.timeout)?.networkParameters
        }


    }

    /**
     * Fetches the latest unsigned network map the same way, returning the reply's networkMapsData,
     * or null when there is no reply.
     */
    override fun getLatestUnsignedNetworkMap(authenticationToken: String?): NetworkMapsData? {
        opsLogger.info("Requesting latest unsigned network map...")

        if (withTimeout) {

            try {
                client.waitForConnection().get(client.config.timeout ?: DEFAULT_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                throw NetworkServicesSocketNotConnectedException("", e)
            }

            try {

                return client.latestUnsignedNetworkMapRetrieval().getWithTimeout(client.config.timeout)?.networkMapsData
            } catch (e: TimeoutException) {

                ctx.ops.error("Connection timeout: " + (e.message ?: "---"))
                throw NetworkServicesSocketTimeoutException("Connection timeout when communicating with the counter party: " + (e.message ?: "---"))
            }

        } else {
            val connectionSuccessful = client.waitForConnection().get()
            if (!connectionSuccessful) throw NetworkServicesSocketNotConnectedException("Unsuccessful connection attempt")

            // The connection wait here has no limit, but the reply still goes through
            // getWithTimeout with the client's configured timeout.
            return client.latestUnsignedNetworkMapRetrieval().getWithTimeout(client.config.timeout)?.networkMapsData

        }

    }

}
