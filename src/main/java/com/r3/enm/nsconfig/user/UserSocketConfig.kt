/*
 * Turns a listening socket's user settings into the runtime socket configuration. The port is
 * required, while verbose and reconnect fall back to the companion defaults. The optional TLS
 * settings are converted through their own toRuntimeConfig with the same context.
 */
package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.runtime.InstantiatedRuntimeSocketConfig
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeSocketConfig
import com.r3.enm.nsconfig.runtime.SorD

/**
 * A socket this service listens on for the other services, optionally over TLS.
 */
data class UserSocketConfig(
        val port: Int,
        val verbose: Boolean? = null,
        val reconnect: Boolean? = null,
        val ssl: UserSSLConfig? = null
) : RuntimeConfigInstantiable<RuntimeSocketConfig>() {
    /**
     * The safe call keeps a missing ssl block as null, so the runtime socket gets no TLS
     * configuration. port needs no fallback because the constructor makes it non-null.
     */
    override fun instantiate(context: ConfigContext): RuntimeSocketConfig =
            InstantiatedRuntimeSocketConfig(
                    this,
                    PrimWrapper.setTo(port),
                    SorD(verbose, Defaults.verbose),
                    SorD(reconnect, Defaults.reconnect),
                    ssl?.toRuntimeConfig(context)
            )

    /**
     * Fallbacks: verbose is off and reconnect is on.
     */
    companion object Defaults {
        const val verbose = false
        const val reconnect = true
    }
}
