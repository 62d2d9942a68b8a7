/*
 * Abstract runtime holder for an Azure Key Vault key store, made up of a wrapped vault URL and a
 * wrapped protection setting.
 */
package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeConfig
import com.r3.enm.nsconfig.user.signingservice.AzureKeyStoreProtection

abstract class RuntimeAzureKeyVaultHsmKeyStoreConfig(
    val keyVaultUrl: PrimWrapper<String>,
    protection: PrimWrapper<out AzureKeyStoreProtection>
) : RuntimeConfig() {
    /**
     * The constructor accepts a wrapper of any AzureKeyStoreProtection subtype. The unchecked cast
     * exposes it as the base type, so readers need no projection.
     */
    @Suppress("UNCHECKED_CAST")
    val protection: PrimWrapper<AzureKeyStoreProtection> = protection as PrimWrapper<AzureKeyStoreProtection>
}
