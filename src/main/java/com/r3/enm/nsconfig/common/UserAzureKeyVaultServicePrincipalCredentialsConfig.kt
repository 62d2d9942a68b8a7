/*
 * Converts Azure Key Vault service-principal credentials into runtime config: path, alias and
 * client id go through PrimWrapper.setTo, while the optional key store password is paired with its
 * default through SorD.
 */
package com.r3.enm.nsconfig.common

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.SorD

import java.nio.file.Path

data class UserAzureKeyVaultServicePrincipalCredentialsConfig(val keyStorePath: Path, val keyStorePassword: String?, val keyStoreAlias: String, val clientId: String) : RuntimeConfigInstantiable<RuntimeAzureKeyVaultCrendentialsConfig>() {
    override fun instantiate(context: ConfigContext): RuntimeAzureKeyVaultServicePrincipalCredentialsConfig {
        return InstantiatedRuntimeAzureKeyVaultServicePrincipalCredentialsConfig(
                this,
                PrimWrapper.setTo(keyStorePath),
                SorD(keyStorePassword, Defaults.keyStorePassword),
                PrimWrapper.setTo(keyStoreAlias),
                PrimWrapper.setTo(clientId)
        )
    }

    companion object Defaults {
        /**
         * This null default is used only in instantiate, because the constructor gives
         * keyStorePassword no default value, so callers must still pass the password, even as
         * null.
         */
        val keyStorePassword = null
    }
}
