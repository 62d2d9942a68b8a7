package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.common.RuntimeGemaltoPasswordCredentialsConfig
import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeLocalKeyStoreConfig
import com.r3.enm.nsconfig.user.signingservice.UserGemaltoHsmSigningKeyConfig

/**
 * Instantiated  [RuntimeGemaltoHsmSigningKeyConfig] on [UserGemaltoHsmSigningKeyConfig]
 */
class InstantiatedRuntimeGemaltoHsmSigningKeyConfig(
        override val userConfig: UserGemaltoHsmSigningKeyConfig,
        alias: AbstractPrimWrapper<String>,
        credentials: RuntimeGemaltoPasswordCredentialsConfig,
        certificateStore: RuntimeLocalKeyStoreConfig? = null
) : RuntimeGemaltoHsmSigningKeyConfig(alias, credentials, certificateStore)
