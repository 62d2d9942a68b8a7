/*
 * Holds the user-given host and port of a Securosys HSM key store and converts them into the
 * runtime key store config.
 */
package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.signingservice.InstantiatedRuntimeSecurosysHsmKeyStoreConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeSecurosysHsmKeyStoreConfig

/**
 * User facing type of the Securosys HSM key store configuration.
 */
data class UserSecurosysHsmKeyStoreConfig(
        val host: String,
        val port : Int
) : RuntimeConfigInstantiable<RuntimeSecurosysHsmKeyStoreConfig>() {
    /**
     * Both fields are required by the constructor, so both are wrapped as explicitly set values;
     * the context is not used here.
     */
    override fun instantiate(context: ConfigContext): RuntimeSecurosysHsmKeyStoreConfig = InstantiatedRuntimeSecurosysHsmKeyStoreConfig(
            userConfig = this,
            host = PrimWrapper.setTo(host),
            port = PrimWrapper.setTo(port)
    )
}
