/*
 * Base for repositories backed by a remote NSNettyClient: it derives the logging sub-context,
 * warns when the config disables reconnect, and closes the subclass's client on close.
 */
package com.r3.enm.nsrepository.remote

import com.r3.enm.core.sockets.client.NSNettyClient
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsrepository.NetworkMapRepository

abstract class RemoteNetworkMapRepository<T : NSNettyClient>(
    remoteService: RuntimeRemoteENMServiceConfig,
    ctx_: LoggingContext,
    protected val withTimeout: Boolean
) : NetworkMapRepository, AutoCloseable {
    override val ctx = ctx_.subContext("RemoteNetworkMapRepository")

    init {
        // This only logs a warning; whether the client reconnects is decided by the client that
        // the subclass builds.
        if (!remoteService.reconnect()) {
            opsLogger.warn("client reconnect is disabled via config. Ignoring as service requires automatic reconnect")
        }
    }

    abstract val client: T

    override fun close() {
        // Reading client here builds a lazily created client, as in
        // RemoteDirectNetworkMapRepository, so closing a repository that was never used first
        // connects it.
        client.close()
    }
}
