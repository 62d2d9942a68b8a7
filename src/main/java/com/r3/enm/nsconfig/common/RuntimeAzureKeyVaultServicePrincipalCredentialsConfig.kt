/*
 * Abstract key vault service principal credentials holding key store path, password, alias and
 * client id wrappers.
 */
package com.r3.enm.nsconfig.common

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper
import java.nio.file.Path

abstract class RuntimeAzureKeyVaultServicePrincipalCredentialsConfig(
    keyStorePath: AbstractPrimWrapper<out Path>,
    val keyStorePassword: AbstractPrimWrapper<String>,
    val keyStoreAlias: AbstractPrimWrapper<String>,
    val clientId: AbstractPrimWrapper<String>
) : RuntimeAzureKeyVaultCrendentialsConfig() {

    /**
     * Narrows the incoming AbstractPrimWrapper<out Path> to AbstractPrimWrapper<Path>, so callers
     * read the path through a plain Path-typed wrapper.
     */
    val keyStorePath = keyStorePath as AbstractPrimWrapper<Path>
}
