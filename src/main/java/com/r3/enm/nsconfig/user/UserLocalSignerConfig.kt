/*
 * Holds the settings for a signer that takes its key from a local keystore file, and builds their
 * runtime form. The single validation rule opens the keystore and checks that the alias resolves
 * to a key readable with the key password. It reports problems as error messages instead of
 * throwing. instantiate then pairs each optional field with its fallback.
 */
package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.ValidationRule
import com.r3.enm.nsconfig.runtime.InstantiatedRuntimeLocalSignerConfig
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeLocalSignerConfig
import com.r3.enm.nsconfig.runtime.SorD
import com.r3.enm.nsconfig.user.signingservice.UserLocalKeyStoreConfig

import java.io.IOException
import java.net.URL
import java.security.UnrecoverableKeyException

import net.corda.core.internal.exists
import net.corda.core.utilities.seconds
import net.corda.nodeapi.internal.crypto.X509KeyStore

data class UserLocalSignerConfig(
        val keyStore: UserLocalKeyStoreConfig,
        val keyAlias: String,
        val keyPassword: String?,
        val signInterval: Long,
        val timeout: Long?,
        val crlDistributionUrl: URL?
) : RuntimeConfigInstantiable<RuntimeLocalSignerConfig>(
    userValidationRules = mutableSetOf(ValidationRule("keyStore") {
        /**
         * An empty list means the rule passes, and each failure adds one message.
         */
        val errors = mutableListOf<String>()
        // Only check the key when the keystore file is present
        if (!keyStore.file.exists()) return@ValidationRule errors
        val pw = keyPassword?.let { return@let it } ?: keyStore.password
        try {
            // The store itself is opened with the keystore password, and a read failure lands in
            // the IOException branch below.
            val ks = X509KeyStore.fromFile(keyStore.file, keyStore.password)
            try {
                // When keyPassword is null, the keystore password is reused for the key.
                val key = ks.internal.getKey(keyAlias, (keyPassword?.let { return@let it } ?: keyStore.password).toCharArray())
                // A null key means the alias has no key entry in the store.
                if (key == null) {
                    errors.add("No private key with alias $keyAlias in keystore ${keyStore.file}")
                }
            } catch (e: UnrecoverableKeyException) {
                // This exception means the key entry exists but the password does not unlock it.
                errors.add("Bad password for key with alias $keyAlias in keystore ${keyStore.file}")
            }
        } catch (e: IOException) {
            errors.add("Problem with KeyStore ${keyStore.file} - ${e.message}")
        }
        errors
    }
)) {
    companion object Defaults {
        /**
         * Thirty seconds, stored as 30000 milliseconds.
         */
        val timeout = 30.seconds.toMillis()
        val crlDistributionUrl: URL? = null
    } 
    // A null keyPassword falls back to the keystore password, and a null timeout or
    // crlDistributionUrl falls back to the value in Defaults.
    override fun instantiate(context: ConfigContext): RuntimeLocalSignerConfig =
            InstantiatedRuntimeLocalSignerConfig(
                    this,
                    keyStore.toRuntimeConfig(context),
                    PrimWrapper.setTo(keyAlias),
                    SorD(keyPassword, keyStore.password),
                    PrimWrapper.setTo(signInterval),
                    SorD(timeout, Defaults.timeout),
                    SorD(crlDistributionUrl, Defaults.crlDistributionUrl)
            )
}
