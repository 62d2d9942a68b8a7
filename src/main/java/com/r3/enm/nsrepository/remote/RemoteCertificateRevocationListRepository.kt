/*
 * Base class for certificate revocation list repositories that reach a remote service through a
 * Netty client, which each subclass supplies. On construction it logs a warning when the service
 * config turns reconnect off, and close shuts down the subclass's client.
 */
package com.r3.enm.nsrepository.remote

import com.r3.enm.core.sockets.client.NSNettyClient
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsrepository.CertificateRevocationListRepository

/**
 * Common methods for remote repositories
 */
abstract class RemoteCertificateRevocationListRepository<T : NSNettyClient>(remoteService: RuntimeRemoteENMServiceConfig,
                                                                            ctx_: LoggingContext,
                                                                            protected val withTimeout: Boolean) : CertificateRevocationListRepository, AutoCloseable, ENMLoggable {

    override val ctx = ctx_.subContext("RemoteCertificateRevocationListRepository")

    override fun close() {
        client.close()
    }

    init {
        withTimeout.run {
            // The setting is only reported here; construction still goes ahead whatever it says.
            if (remoteService.reconnect() == false) {
                opsLogger.warn("client reconnect is disabled via config. Ignoring as service requires automatic reconnect")
            }
        }
    }

    /**
     * Each subclass supplies this client, and close depends on it.
     */
    protected abstract val client: T
}
