/*
 * Concrete runtime credentials for a key vault service principal, built from a user config plus
 * wrapped key store path, password, alias and client id.
 */
package com.r3.enm.nsconfig.common

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper
import java.nio.file.Path

/**
 * The path parameter accepts AbstractPrimWrapper<out Path> so wrappers of Path subtypes fit, and
 * the parent exposes it as AbstractPrimWrapper<Path>.
 */
class InstantiatedRuntimeAzureKeyVaultServicePrincipalCredentialsConfig(
    override val userConfig: UserAzureKeyVaultServicePrincipalCredentialsConfig,
    keyStorePath: AbstractPrimWrapper<out Path>,
    keyStorePassword: AbstractPrimWrapper<String>,
    keyStoreAlias: AbstractPrimWrapper<String>,
    clientId: AbstractPrimWrapper<String>
) : RuntimeAzureKeyVaultServicePrincipalCredentialsConfig(
    keyStorePath,
    keyStorePassword,
    keyStoreAlias,
    clientId
)
