/*
 * Base for every signing-key setup. Each key has an alias and must name the local certificate
 * store it uses.
 */
package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeConfig
import com.r3.enm.nsconfig.runtime.RuntimeLocalKeyStoreConfig

abstract class RuntimeSigningKeyConfig(open val alias: AbstractPrimWrapper<String>) : RuntimeConfig() {
    /**
     * Receives the enclosing service config and must return a non-null store.
     */
    abstract fun getCertificateStoreConfig(parentConfig: RuntimeSigningServiceConfig): RuntimeLocalKeyStoreConfig
}
