package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeLocalKeyStoreConfig
import com.r3.enm.nsconfig.user.signingservice.UserLocalSigningKeyConfig

/**
 * Instantiation of [UserLocalSigningKeyConfig]
 */
class InstantiatedRuntimeLocalSigningKeyConfig(
        override val userConfig: UserLocalSigningKeyConfig,
        alias: AbstractPrimWrapper<String>,
        keyStore: RuntimeLocalKeyStoreConfig,
        password: AbstractPrimWrapper<String>,
        algorithm: AbstractPrimWrapper<String>
) : RuntimeLocalSigningKeyConfig(alias, keyStore, password, algorithm)
