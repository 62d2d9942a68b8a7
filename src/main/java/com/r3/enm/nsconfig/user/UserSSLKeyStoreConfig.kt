/*
 * Describes a user-supplied SSL keystore setting and turns it into a runtime keystore config. The
 * parent gets a rule that checks the resolved file exists unless validate is explicitly false.
 * instantiate then resolves the location and picks the key password.
 */
package com.r3.enm.nsconfig.user

import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.ValidationRule
import com.r3.enm.nsconfig.runtime.InstantiatedRuntimeSSLKeyStoreConfig
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeSSLKeyStoreConfig
import com.r3.enm.nsconfig.runtime.SorD
import net.corda.core.internal.exists

/**
 * KeyStore config: the location of the keystore, the password to access it,
 * and optionally the private key password and alias.
 */
data class UserSSLKeyStoreConfig(
    override val location: String,
    override val password: String,
    override val validate: Boolean?,
    override val ctx: LoggingContext = LoggingContext("ssl"),
    val keyPassword: String = password,
    val keyAlias: String?
) : KeyStoreConfig<RuntimeSSLKeyStoreConfig>(
    location,
    password,
    validate,
    ValidationRule("location", "File for KeyStore \"$location\" does NOT exist") { ctx ->
        validate == false || ctx.resolve(location).exists()
    }
), ENMLoggable {

    // ctx is not part of equality
    override fun equals(other: Any?): Boolean {
        // Compares every constructor field except ctx, so configs differing only in logging
        // context are equal; any other type gives false.
        return (other as? UserSSLKeyStoreConfig)?.let {
            location == it.location &&
                password == it.password &&
                validate == it.validate &&
                keyPassword == it.keyPassword &&
                keyAlias == it.keyAlias
        } ?: false
    }

    override fun hashCode(): Int {
        // Adds 31 times each field's hash to one, leaving out ctx to match equals; a null validate
        // or keyAlias counts as 0.
        return 1 + 31 * location.hashCode() +
            31 * password.hashCode() +
            31 * (validate?.hashCode() ?: 0) +
            31 * keyPassword.hashCode() +
            31 * (keyAlias?.hashCode() ?: 0)
    }

    override fun instantiate(context: ConfigContext): RuntimeSSLKeyStoreConfig {
        // A blank keyPassword falls back to the keystore password; the constructor default already
        // equals password when none is given.
        val usedKeyPassword = if (keyPassword.isBlank()) {
            opsLogger.info("Configuration setting 'keyPassword' is missing. Defaulting to keystore password")
            password
        } else {
            keyPassword
        }

        // The key password wrapper's flag is true only for a non-blank key password that differs
        // from the store password: with password "a", keyPassword "b" gives true, while "" or "a"
        // gives false.
        return InstantiatedRuntimeSSLKeyStoreConfig(
            this,
            PrimWrapper.setTo(context.resolve(location)),
            PrimWrapper.setTo(password),
            SorD(keyAlias, ""),
            PrimWrapper(usedKeyPassword, usedKeyPassword != password && keyPassword.isNotBlank())
        )
    }

    companion object Defaults {
        const val validate = true
        const val keyAlias = ""
    }
}
