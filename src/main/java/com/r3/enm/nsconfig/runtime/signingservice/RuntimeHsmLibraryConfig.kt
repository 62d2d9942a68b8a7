/*
 * Abstract runtime HSM library config linked to its UserHsmLibraryConfig. It lists wrapped jar
 * paths and a wrapped shared-library directory.
 */
package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeConfig
import com.r3.enm.nsconfig.user.signingservice.UserHsmLibraryConfig
import java.nio.file.Path

abstract class RuntimeHsmLibraryConfig(
    override val userConfig: UserHsmLibraryConfig,
    jars: List<AbstractPrimWrapper<out Path>>,
    sharedLibDir: AbstractPrimWrapper<out Path>
) : RuntimeConfig() {
    /**
     * The list is cast, not copied, so this is the same list the caller passed in. Its elements
     * may wrap any Path subtype.
     */
    @Suppress("UNCHECKED_CAST")
    val jars: List<AbstractPrimWrapper<Path>> = jars as List<AbstractPrimWrapper<Path>>
    /**
     * Applies the same unchecked widening as for jars, exposing the directory as
     * AbstractPrimWrapper<Path>.
     */
    @Suppress("UNCHECKED_CAST")
    val sharedLibDir: AbstractPrimWrapper<Path> = sharedLibDir as AbstractPrimWrapper<Path>
}
