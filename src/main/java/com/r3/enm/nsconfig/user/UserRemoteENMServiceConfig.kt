/*
 * Holds user-supplied settings for a remote ENM service and turns them into a runtime
 * configuration in instantiate. Unlike the auth config, no validation rules go to the base class;
 * host and port are non-null by type, and the other fields are nullable. verbose, reconnect and
 * timeout are paired with the Defaults constants. A missing ssl falls back to Defaults.ssl(),
 * which is converted through toDefaultRuntimeConfig instead of toRuntimeConfig.
 */
package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.runtime.InstantiatedRuntimeRemoteENMServiceConfig
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsconfig.runtime.SorD

data class UserRemoteENMServiceConfig(
    val host: String,
    val port: Int,
    val verbose: Boolean?,
    val reconnect: Boolean? = null,
    val ssl: UserSSLConfig?,
    val timeout: Long?,
    val subZoneId: Long? = null) : RuntimeConfigInstantiable<RuntimeRemoteENMServiceConfig>() {


    override fun instantiate(context: ConfigContext): RuntimeRemoteENMServiceConfig {
        return InstantiatedRuntimeRemoteENMServiceConfig(
            this,
            PrimWrapper.setTo(host),
            PrimWrapper.setTo(port),
            SorD(verbose, Defaults.verbose),
            SorD(reconnect, Defaults.reconnect),
            ssl?.toRuntimeConfig(context) ?: Defaults.ssl()?.toDefaultRuntimeConfig(context),
            SorD(timeout, Defaults.timeout),
            PrimWrapper.setTo(subZoneId)
        )

    }

    companion object Defaults {
        const val verbose = false
        const val reconnect = true
        /**
         * Evaluates to the Long 30000.
         */
        const val timeout = (30 * 1000).toLong() // 30 seconds
        /**
         * Returns null, so the fallback in instantiate gives a null runtime SSL config whenever
         * ssl is absent.
         */
        fun ssl(): UserSSLConfig? = null
    }

}
