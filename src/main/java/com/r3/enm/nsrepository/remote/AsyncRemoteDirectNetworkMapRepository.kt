/*
 * Saves a signed network map through a network-map client supplied by the caller, after first
 * waiting for that client's socket to connect. When withTimeout is set, both the connection wait
 * and the save run under the socket timeout, and a TimeoutException at either step is turned into
 * a socket exception. Otherwise the connection wait blocks until it ends, and a false result stops
 * the save.
 */
package com.r3.enm.nsrepository.remote

import com.r3.enm.core.sockets.client.NSNettyClient
import com.r3.enm.corewrapper.sockets.DEFAULT_TIMEOUT
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketNotConnectedException
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketTimeoutException
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.servicesclients.networkmap.NetworkMapServiceClient
import net.corda.core.internal.SignedDataWithCert
import net.corda.nodeapi.internal.network.NetworkMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class AsyncRemoteDirectNetworkMapRepository(remoteService: RuntimeRemoteENMServiceConfig,
                                            ctx_: LoggingContext,
                                            withTimeout: Boolean = true,
                                            override val client: NetworkMapServiceClient
) : RemoteDirectNetworkMapRepository(remoteService, ctx_, withTimeout) {


    override fun saveNewNetworkMap(networkId: String?, signedNetworkMap: SignedDataWithCert<NetworkMap>, authenticationToken: String?) {
        opsLogger.info("Submitting a network map: networkId=$networkId")

        // The cast throws ClassCastException if the supplied client is not an NSNettyClient; it
        // gives access to the connection future and the socket config.
        val nsClient = client as NSNettyClient

        if (withTimeout) {
            val timeout = nsClient.config.timeout
            try {
                // A null configured timeout falls back to DEFAULT_TIMEOUT, and the value is read
                // in milliseconds, so a timeout of 5000 waits at most five seconds.
                nsClient.waitForConnection().get(timeout
                        ?: DEFAULT_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                throw NetworkServicesSocketNotConnectedException("", e)
            }

            try {
                client.saveNewNetworkMap(networkId, signedNetworkMap)
            } catch (e: TimeoutException) {
                ctx.ops.error("Connection timeout: ${e.message ?: "---"}")
                throw NetworkServicesSocketTimeoutException("Connection timeout when communicating with the counter party: ${e.message
                        ?: "---"}")
            }
        } else {
            // This wait has no limit, and only a false result stops the save.
            if (nsClient.waitForConnection().get() == false)
                throw NetworkServicesSocketNotConnectedException("Unsuccessful connection attempt")
            client.saveNewNetworkMap(networkId, signedNetworkMap)
        }
    }

    /**
     * The client is passed in and shared by its owner, so closing this repository leaves it open.
     */
    override fun close() {}
}
