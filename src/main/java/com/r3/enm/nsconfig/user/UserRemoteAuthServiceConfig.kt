/*
 * Holds user-supplied settings for a remote authentication service, checks them with one
 * validation rule and converts them into a runtime configuration object. The rule passed to the
 * base class accepts the settings only when authentication is explicitly disabled or when host,
 * port, trustStore, issuer and leeway are all present. instantiate pairs disableAuthentication,
 * verbose, reconnect and leeway with the companion's default constants, and passes the other
 * fields through PrimWrapper.setTo. It converts trustStore with the same context.
 */
package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.ValidationRule
import com.r3.enm.nsconfig.runtime.InstantiatedRuntimeRemoteAuthServiceConfig
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeRemoteAuthServiceConfig
import com.r3.enm.nsconfig.runtime.SorD
import java.time.Duration

data class UserRemoteAuthServiceConfig(
    val disableAuthentication: Boolean?,
    val host: String? = null,
    val port: Int? = null,
    val verbose: Boolean? = null,
    val reconnect: Boolean? = null,
    val trustStore: UserSSLTrustStoreConfig? = null,
    val issuer: String? = null,
    val leeway: Duration? = null): RuntimeConfigInstantiable<RuntimeRemoteAuthServiceConfig>(setOf(
        ValidationRule("requiredUnlessDisabled", "- all fields are required unless authentication is disabled") { disableAuthentication == true ||
                (host != null && port != null && trustStore != null && issuer != null && leeway != null) }
)) {
    override fun instantiate(context: ConfigContext): RuntimeRemoteAuthServiceConfig {
        // A null trustStore becomes a null runtime trust store, which the rule allows only when
        // authentication is disabled.
        return InstantiatedRuntimeRemoteAuthServiceConfig(
            this,
            SorD(disableAuthentication, DEFAULT_DISABLE_AUTHENTICATION),
            PrimWrapper.setTo(host),
            PrimWrapper.setTo(port),
            SorD(verbose, DEFAULT_VERBOSE),
            SorD(reconnect, DEFAULT_RECONNECT),
            trustStore?.toRuntimeConfig(context),
            PrimWrapper.setTo(issuer),
            SorD(leeway, DEFAULT_LEEWAY)
        )
    }

    companion object {
        const val DEFAULT_DISABLE_AUTHENTICATION = false
        const val DEFAULT_VERBOSE = false
        const val DEFAULT_RECONNECT = true
        /**
         * The rule requires leeway unless authentication is disabled, so this default fills the
         * gap only for disabled configurations.
         */
        val DEFAULT_LEEWAY: Duration = Duration.ofSeconds(5)

        /**
         * Leaves every other field null, which still passes the rule because the flag is true.
         */
        fun disableAuthentication() = UserRemoteAuthServiceConfig(disableAuthentication = true)
    }
}
