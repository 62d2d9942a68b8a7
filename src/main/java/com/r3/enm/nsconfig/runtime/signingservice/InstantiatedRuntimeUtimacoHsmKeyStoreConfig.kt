package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.common.RuntimeUtimacoCredentialsConfig
import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper
import com.r3.enm.nsconfig.user.signingservice.UserUtimacoHsmKeyStoreConfig

/**
 * Instantiation of [RuntimeUtimacoHsmKeyStoreConfig]
 */
class InstantiatedRuntimeUtimacoHsmKeyStoreConfig(
        override val userConfig: UserUtimacoHsmKeyStoreConfig,
        host: AbstractPrimWrapper<String>,
        port: AbstractPrimWrapper<Int>,
        users: List<RuntimeUtimacoCredentialsConfig>
) : RuntimeUtimacoHsmKeyStoreConfig(host, port, users)
