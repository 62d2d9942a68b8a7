package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.user.signingservice.AzureKeyStoreProtection
import com.r3.enm.nsconfig.user.signingservice.UserAzureKeyVaultHsmKeyStoreConfig

/**
 * Instantiation of [RuntimeAzureKeyVaultHsmKeyStoreConfig] on [UserAzureKeyVaultHsmKeyStoreConfig]
 */
class InstantiatedRuntimeAzureKeyVaultHsmKeyStoreConfig(
        override val userConfig: UserAzureKeyVaultHsmKeyStoreConfig,
        keyVaultUrl: PrimWrapper<String>,
        protection: PrimWrapper<AzureKeyStoreProtection>
) : RuntimeAzureKeyVaultHsmKeyStoreConfig(keyVaultUrl, protection)
