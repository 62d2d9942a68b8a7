package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.user.signingservice.UserSecurosysHsmKeyStoreConfig

/**
 * Instantiation of [RuntimeSecurosysHsmKeyStoreConfig] on [UserSecurosysHsmKeyStoreConfig]
 */
class InstantiatedRuntimeSecurosysHsmKeyStoreConfig(
        override val userConfig: UserSecurosysHsmKeyStoreConfig,
        host: PrimWrapper<String>,
        port: PrimWrapper<Int>
) : RuntimeSecurosysHsmKeyStoreConfig(host, port)
