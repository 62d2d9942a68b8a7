package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.common.RuntimeUtimacoCredentialsConfig
import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.PrimWrapper.Companion.setTo
import com.r3.enm.nsconfig.runtime.RuntimeConfig

/**
 * High level config for an Utimaco HSM containing statically declared device information.
 */
abstract class RuntimeUtimacoHsmKeyStoreConfig(
        val host: AbstractPrimWrapper<String>,
        val port: AbstractPrimWrapper<Int>,
        val users: List<RuntimeUtimacoCredentialsConfig>
) : RuntimeConfig() {
    /** Device address in the form `port@host`. */
    val device: AbstractPrimWrapper<String>
        get() = "$port@$host".setTo()
}
