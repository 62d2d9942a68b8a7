/*
 * Where to reach a Securosys HSM key store: a host name and a port, each wrapped.
 */
package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeConfig

abstract class RuntimeSecurosysHsmKeyStoreConfig(
        val host: PrimWrapper<String>,
        val port: PrimWrapper<Int>
) : RuntimeConfig()
