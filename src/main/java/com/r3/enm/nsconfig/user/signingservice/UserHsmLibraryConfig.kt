/*
 * Describes the HSM vendor library set up by the user, as a key type, a list of jar paths and an
 * optional shared-library directory. Two validation rules check these paths before use, and
 * instantiate resolves each one against the context. For the jar rule, given jars "a.jar" and
 * "b.jar" where only "b.jar" is missing, the rule produces one message naming the resolved "b.jar"
 * path.
 */
package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.ValidationRule
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.SorD
import com.r3.enm.nsconfig.runtime.signingservice.InstantiatedRuntimeHsmLibraryConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeHsmLibraryConfig

import net.corda.core.internal.exists

/**
 * The jar rule yields one message per jar whose resolved path does not exist, while the
 * sharedLibDir rule passes when no directory is set or when the resolved directory exists.
 */
@Suppress("DataClassPrivateConstructor", "ArrayInDataClass")
data class UserHsmLibraryConfig(
        val type: KeyType,
        val jars: List<String>,
        val sharedLibDir: String? = null) : RuntimeConfigInstantiable<RuntimeHsmLibraryConfig>(
        setOf(
                ValidationRule(
                        key = "jar",
                        errorMsg = { context ->
                            jars.map { context.resolve(it) }.filter { !it.exists() }
                                    .map { "File for Jar $it does NOT exist" }
                        }
                ),
                ValidationRule(
                        key = "sharedLibDir",
                        errorMsg = "Directory $sharedLibDir does NOT exist",
                        validationCheck = { context ->
                            sharedLibDir == null || context.resolve(sharedLibDir).exists()
                        }
                )
        )
) {
    // Default for sharedLibDir, which is null and means no shared-library directory.
    companion object Defaults {
        val sharedLibDir = null
    }
    // Every jar path is resolved against the context and wrapped on its own. The directory is
    // resolved only when it is set, and is otherwise null; it is handed to SorD together with the
    // null default.
    override fun instantiate(context: ConfigContext): RuntimeHsmLibraryConfig {
        return InstantiatedRuntimeHsmLibraryConfig(
                this,
                jars.map { PrimWrapper.setTo(context.resolve(it)) },
                SorD(sharedLibDir?.let { context.resolve(sharedLibDir) }, Defaults.sharedLibDir)
        )
    }
}
