package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper
import com.r3.enm.nsconfig.user.signingservice.UserHsmLibraryConfig
import java.nio.file.Path

/**
 * Instance of the HSM Libraries configuration based off the [UserHsmLibraryConfig]
 */
class InstantiatedRuntimeHsmLibraryConfig(
        override val userConfig: UserHsmLibraryConfig,
        jars: List<AbstractPrimWrapper<Path>>,
        sharedLibDir: AbstractPrimWrapper<Path>
) : RuntimeHsmLibraryConfig(
        userConfig,
        jars,
        sharedLibDir
)
