/*
 * Builds a health checker for the signing service from its runtime configuration. Each signer has
 * one or more service locations, and each location gets a network client chosen by the signer's
 * signing type. The clients are collected in a map keyed by alias. An anonymous subclass then
 * returns that map as its service clients and returns no RPC clients.
 */
package com.r3.enm.services.signer.healthcheck

import com.r3.corda.networkmanage.common.healthcheck.ClientHealthChecker
import com.r3.enm.admin.client.AdminClient
import com.r3.enm.core.sockets.client.NSNettyClient
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeSigningServiceConfig
import com.r3.enm.nsconfig.user.ConfigFileServiceType
import com.r3.enm.nsconfig.user.signingservice.SigningType
import com.r3.enm.nsutils.nsNetty
import com.r3.enm.servicesclients.identitymanager.IdentityManagerServiceClient
import com.r3.enm.servicesclients.networkmap.NetworkMapServiceClient
import com.r3.enm.servicesclients.revocation.RevocationServiceDirectClient

abstract class SignerClientHealthChecker(ctx_: LoggingContext) : ClientHealthChecker(), ENMLoggable {

    /**
     * The name is fixed to this abstract class, so the anonymous subclass logs under it instead of
     * its own empty simple name.
     */
    override val ctx: LoggingContext = ctx_.subContext(SignerClientHealthChecker::class.java.simpleName)

    companion object {
        fun fromConfig(config: RuntimeSigningServiceConfig, ctx: LoggingContext): SignerClientHealthChecker {
            // Keyed by alias. If two locations give the same alias, put keeps the client built
            // later and drops the earlier one.
            val enmClients = mutableMapOf<String, NSNettyClient>()
            config.signers.values.map { signer ->
                signer.serviceLocation.map {
                    val address = it.address
                    val socketConfig = it.nsNetty()
                    val pair: Pair<String, NSNettyClient> = when (signer.type.invoke()) {
                        SigningType.CSR ->
                            ConfigFileServiceType.ISSUANCE.defaultAlias to
                                IdentityManagerServiceClient(
                                    address,
                                    socketConfig,
                                    ctx)
                        SigningType.CRL ->
                            ConfigFileServiceType.REVOCATION.defaultAlias to
                                RevocationServiceDirectClient(
                                    address,
                                    socketConfig,
                                    ctx)
                        // The alias gets a dash and the sub-zone id when one is set. A sub-zone id
                        // of 3 gives "network-parameters-3", and a null id gives plain
                        // "network-parameters".
                        SigningType.NETWORK_PARAMETERS ->
                            "network-parameters${if (it.subZoneId() != null) "-${it.subZoneId()}" else ""}" to
                                NetworkMapServiceClient(address, socketConfig, ctx)
                        // Uses the same sub-zone suffix rule, applied to the network map default
                        // alias.
                        SigningType.NETWORK_MAP ->
                            "${ConfigFileServiceType.NETWORK_MAP.defaultAlias}${if (it.subZoneId() != null) "-${it.subZoneId()}" else ""}" to
                                NetworkMapServiceClient(address, socketConfig, ctx)
                    }
                    val (alias, client) = pair
                    enmClients.put(alias, client)
                }
            }
            enmClients.entries.removeAll { it.value == null }

            return object : SignerClientHealthChecker(ctx) {
                /**
                 * Every call returns the same map built in fromConfig, not new clients.
                 */
                override fun createEnmServiceClients(): Map<String, NSNettyClient> {
                    return enmClients
                }

                override fun createRpcServiceClients(): Map<String, AdminClient> {
                    return emptyMap()
                }
            }
        }
    }
}
