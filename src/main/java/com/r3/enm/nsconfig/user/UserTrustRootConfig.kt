/*
 * Describes the trust root key store and hands the KeyStoreConfig base a rule that the resolved
 * path exists. The rule is skipped only when validate is explicitly false; null still checks the
 * file.
 */
package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.ValidationRule
import com.r3.enm.nsconfig.runtime.RuntimeTrustRootConfig
import net.corda.core.internal.exists

/**
 * The key store holding the network's root certificate under [alias].
 */
data class UserTrustRootConfig(
        val path: String,
        val pass: String,
        val alias: String,
        override val validate: Boolean? = null
) : KeyStoreConfig<RuntimeTrustRootConfig>(
        path,
        pass,
        validate,
        ValidationRule("path", "File for trust root \"$path\" does NOT exist") { ctx ->
            validate == false || ctx.resolve(path).exists()
        }
) {
    // The path is resolved against the same context the validation rule uses, while password and
    // alias pass through unchanged.
    override fun instantiate(context: ConfigContext): RuntimeTrustRootConfig =
            RuntimeTrustRootConfig(this, context.resolve(path), pass, alias)
}
