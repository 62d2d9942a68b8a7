/*
 * Describes a signing key stored in a local keystore and checks, before instantiation, that the
 * key can actually be read. The validation rule opens the keystore with the store password, then
 * looks the key up by alias; it records each failure as a message and does not throw. instantiate
 * converts the nested keystore config and gives SorD each optional setting together with its
 * fallback.
 */
package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.ValidationRule
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.SorD
import com.r3.enm.nsconfig.runtime.signingservice.InstantiatedRuntimeLocalSigningKeyConfig
import net.corda.nodeapi.internal.crypto.X509KeyStore
import java.io.IOException
import java.security.UnrecoverableKeyException

data class UserLocalSigningKeyConfig(
    override val alias: String,
    val keyStore: UserLocalKeyStoreConfig,
    val password: String?,
    val algorithm: String?
) : UserSigningKeyConfig<InstantiatedRuntimeLocalSigningKeyConfig>(
    alias,
    KeyType.LOCAL,
    setOf(),
    setOf(
        ValidationRule("keyStore") {
            val errors = mutableListOf<String>()
            /**
             * A key without its own password is read with the keystore's password, the same
             * fallback that instantiate hands to SorD.
             */
            val keyPassword = password ?: keyStore.password
            try {
                val loadedKeyStore = X509KeyStore.fromFile(keyStore.file, keyStore.password)
                try {
                    val store = loadedKeyStore.internal
                    // KeyStore.getKey returns null when the alias is absent or names an entry that
                    // holds no key, such as a certificate-only entry.
                    if (store.getKey(alias, keyPassword.toCharArray()) == null)
                        errors.add("No private key with alias $alias in keystore ${keyStore.file}")
                } catch (e: UnrecoverableKeyException) {
                    errors.add("Bad password for key with alias $alias in keystore ${keyStore.file}")
                }
            } catch (e: IOException) {
                errors.add("Problem with KeyStore ${keyStore.file} - ${e.message}")
            }
            errors
        }
    )
) {
    override fun requiresUserInput(): Boolean = false
    override fun requiresGlobalCertificateStore(): Boolean = false
    override fun instantiate(context: ConfigContext) = InstantiatedRuntimeLocalSigningKeyConfig(
        this,
        PrimWrapper.setTo(alias),
        keyStore.toRuntimeConfig(context),
        SorD(password, keyStore.password),
        SorD(algorithm, Defaults.algorithm)
    )

    companion object Defaults {
        // Fallback algorithm given to SorD in instantiate when the user leaves algorithm null.
        const val algorithm = "ECDSA_SECP256R1_SHA256"
    }
}
