/*
 * Describes a user-supplied SSL truststore and converts it to a runtime truststore config holding
 * the resolved location and the password. Its rule fails on a missing file unless validate is
 * explicitly false, so a null validate still checks.
 */
package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.ValidationRule
import com.r3.enm.nsconfig.runtime.InstantiatedRuntimeSSLTrustStoreConfig
import com.r3.enm.nsconfig.runtime.RuntimeSSLTrustStoreConfig
import net.corda.core.internal.exists

data class UserSSLTrustStoreConfig(
    override val location: String,
    override val password: String,
    override val validate: Boolean?
) : KeyStoreConfig<RuntimeSSLTrustStoreConfig>(
    location,
    password,
    validate,
    ValidationRule("location", "File for TrustStore \"$location\" does NOT exist") { ctx ->
        validate == false || ctx.resolve(location).exists()
    }
) {
    // The location is resolved against the given context only here, not when the config is built.
    override fun instantiate(context: ConfigContext): RuntimeSSLTrustStoreConfig =
        InstantiatedRuntimeSSLTrustStoreConfig(
            this,
            context.resolve(location),
            password
        )

    companion object Defaults {
        const val validate = true
    }
}
