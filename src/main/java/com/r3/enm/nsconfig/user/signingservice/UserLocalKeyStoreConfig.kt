/*
 * Holds a user-supplied keystore path and password, and its validation rule, which goes to the
 * base class at construction, reports an error unless the file exists. instantiate builds the
 * runtime keystore config from this object, the path wrapped by PrimWrapper.setTo and the password
 * unchanged.
 */
package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.ValidationRule
import com.r3.enm.nsconfig.runtime.InstantiatedRuntimeLocalKeyStoreConfig
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeLocalKeyStoreConfig
import net.corda.core.internal.exists
import java.nio.file.Path

data class UserLocalKeyStoreConfig(
    val file: Path,
    val password: String
) : RuntimeConfigInstantiable<RuntimeLocalKeyStoreConfig>(
    userValidationRules = setOf(
        ValidationRule("file", "File for KeyStore $file does NOT exist") { file.exists() }
    )
) {
    override fun instantiate(context: ConfigContext): RuntimeLocalKeyStoreConfig {
        return InstantiatedRuntimeLocalKeyStoreConfig(
            this,
            PrimWrapper.setTo(file),
            password
        )
    }
}
