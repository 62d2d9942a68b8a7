package com.r3.enm.services.angel.workflow

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.runtime.RuntimeTrustRootConfig
import com.r3.enm.servicesapi.zone.ManagedServiceType
import com.r3.libs.obfuscator.ObfuscationOptions

object ManagedServiceHandlerFactory {

    fun getHandler(
        serviceType: ManagedServiceType,
        ctx: LoggingContext,
        jarName: String,
        configContext: ConfigContext,
        trustRoot: RuntimeTrustRootConfig?,
        obfuscationOptions: ObfuscationOptions,
        networkParametersFile: String?
    ): ManagedServiceHandler {
        // The when covers every enum value with no else, so adding a service type fails to compile
        // until it gets a branch here.
        return when (serviceType) {
            ManagedServiceType.IDENTITY_MANAGER -> IdentityManagerHandler(jarName, obfuscationOptions, ctx, configContext)
            ManagedServiceType.NETWORK_MAP -> {
                // Throws IllegalStateException before any handler is built; the other types accept
                // a null trust root.
                checkNotNull(trustRoot) { "Network trust root must not be null" }
                NetworkmapServiceHandler(jarName, ctx, trustRoot, obfuscationOptions, networkParametersFile, configContext)
            }
            ManagedServiceType.SIGNER -> {
                SignerHandler(jarName, ctx, configContext, obfuscationOptions)
            }
        }
    }
}
