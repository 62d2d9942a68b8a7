package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.common.RuntimeAmazonCloudHsmCredentialsConfig
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeLocalKeyStoreConfig
import com.r3.enm.nsconfig.user.signingservice.UserCloudHsmSigningKeyConfig

/**
 * Instantiation of [RuntimeCloudHsmSigningKeyConfig]
 */
class InstantiatedRuntimeCloudHsmSigningKeyConfig(
        override val userConfig: UserCloudHsmSigningKeyConfig,
        alias: PrimWrapper<String>,
        credentialsAmazon: RuntimeAmazonCloudHsmCredentialsConfig,
        certificateStore: RuntimeLocalKeyStoreConfig
) : RuntimeCloudHsmSigningKeyConfig(alias, credentialsAmazon, certificateStore)
