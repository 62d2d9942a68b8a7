/*
 * Abstract signing-key config for keys held in Azure Key Vault. It passes the alias to
 * RuntimeSigningKeyConfig and keeps the vault key store, the Azure credentials and an optional
 * local certificate store that defaults to null.
 */
package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.common.RuntimeAzureKeyVaultCrendentialsConfig
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeLocalKeyStoreConfig

abstract class RuntimeAzureKeyVaultHsmSigningKeyConfig(
    override val alias: PrimWrapper<String>,
    val keyStore: RuntimeAzureKeyVaultHsmKeyStoreConfig,
    val credentials: RuntimeAzureKeyVaultCrendentialsConfig,
    val certificateStore: RuntimeLocalKeyStoreConfig? = null
) : RuntimeSigningKeyConfig(alias)
