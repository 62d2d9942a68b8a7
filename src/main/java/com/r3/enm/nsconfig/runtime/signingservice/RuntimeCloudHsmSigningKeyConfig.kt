/*
 * Abstract signing-key config for an Amazon CloudHSM key. It carries the key's credentials and a
 * local certificate store that must be supplied.
 */
package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.common.RuntimeAmazonCloudHsmCredentialsConfig
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeLocalKeyStoreConfig

abstract class RuntimeCloudHsmSigningKeyConfig(
    alias: PrimWrapper<String>,
    val credentialsAmazon: RuntimeAmazonCloudHsmCredentialsConfig,
    val certificateStore: RuntimeLocalKeyStoreConfig
) : RuntimeSigningKeyConfig(alias) {
    /**
     * certificateStore is non-null here, so parentConfig is ignored and this key's own store is
     * always returned.
     */
    override fun getCertificateStoreConfig(parentConfig: RuntimeSigningServiceConfig) = certificateStore
}
