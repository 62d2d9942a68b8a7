package com.r3.enm.services.networkmap.healthcheck

import com.r3.corda.networkmanage.common.healthcheck.ClientHealthChecker
import com.r3.enm.admin.client.AdminClient
import com.r3.enm.core.sockets.client.NSNettyClient
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.NullRuntimeRemoteENMServiceConfig
import com.r3.enm.nsconfig.runtime.RuntimeNetworkMapConfig
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsutils.nsNetty
import com.r3.enm.servicesclients.identitymanager.IdentityManagerServiceClient
import com.r3.enm.servicesclients.revocation.RevocationServiceDirectClient

/**
 * Health checker over the services the Network Map talks to: the Identity Manager when configured, and the
 * Revocation service when revocation checking is on. It has no RPC clients.
 */
abstract class NetworkMapClientHealthChecker(ctx_: LoggingContext) : ClientHealthChecker(), ENMLoggable {

    override val ctx: LoggingContext = ctx_.subContext(NetworkMapClientHealthChecker::class.java.simpleName)

    companion object {
        fun fromConfig(config: RuntimeNetworkMapConfig, ctx: LoggingContext): NetworkMapClientHealthChecker {
            // A health check connects once and does not retry in the background.
            fun RuntimeRemoteENMServiceConfig.socketConfig() = nsNetty().copy(reconnect = false)

            return object : NetworkMapClientHealthChecker(ctx) {
                private var clients: Map<String, NSNettyClient?> = emptyMap()

                /**
                 * Builds new clients for each check and closes those of the previous check, so no
                 * client is left open (or created) beyond the last check.
                 */
                override fun createEnmServiceClients(): Map<String, NSNettyClient?> = synchronized(this) {
                    clients.values.forEach { it?.close() }
                    // A null client is reported as not configured.
                    clients = linkedMapOf(
                        ClientType.IDENTITY_MANAGER.description to
                            if (config.identityManager !== NullRuntimeRemoteENMServiceConfig) {
                                IdentityManagerServiceClient(config.identityManager.address, config.identityManager.socketConfig(), this.ctx)
                            } else null,
                        ClientType.REVOCATION.description to
                            if (config.checkRevocation()) {
                                RevocationServiceDirectClient(config.revocation.address, config.revocation.socketConfig(), this.ctx)
                            } else null
                    )
                    clients
                }

                override fun createRpcServiceClients(): Map<String, AdminClient?> = emptyMap()
            }
        }
    }
}
