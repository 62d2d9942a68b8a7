/*
 * Builds a local signer runtime config and keeps the UserLocalSignerConfig it was built from as
 * userConfig.
 */
package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.user.UserLocalSignerConfig
import java.net.URL

/**
 * The keystore config and every wrapped setting, from keyAlias through crlDistributionUrl, go
 * unchanged and in the same order to RuntimeLocalSignerConfig.
 */
class InstantiatedRuntimeLocalSignerConfig(override val userConfig: UserLocalSignerConfig,
                                           keyStore: RuntimeLocalKeyStoreConfig,
                                           keyAlias: AbstractPrimWrapper<String>,
                                           keyPassword: AbstractPrimWrapper<String>,
                                           signInterval: AbstractPrimWrapper<Long>,
                                           timeout: AbstractPrimWrapper<Long>,
                                           crlDistributionUrl: AbstractPrimWrapper<URL>) : RuntimeLocalSignerConfig(keyStore, keyAlias, keyPassword, signInterval, timeout, crlDistributionUrl)
