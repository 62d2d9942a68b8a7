/*
 * Groups the settings for signing with a local key store: key alias and password, sign interval,
 * timeout and CRL distribution URL.
 */
package com.r3.enm.nsconfig.runtime

import java.net.URL

abstract class RuntimeLocalSignerConfig constructor(
        val keyStore: RuntimeLocalKeyStoreConfig,
        val keyAlias: AbstractPrimWrapper<String>,
        val keyPassword: AbstractPrimWrapper<String>,
        val signInterval: AbstractPrimWrapper<Long>,
        val timeout: AbstractPrimWrapper<Long>,
        val crlDistributionUrl: AbstractPrimWrapper<URL>
):RuntimeConfig(){}
