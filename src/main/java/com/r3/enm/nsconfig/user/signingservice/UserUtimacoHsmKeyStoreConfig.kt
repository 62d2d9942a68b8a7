/*
 * Holds user settings for a Utimaco HSM key store and turns them into a runtime key-store config.
 * Host and port are wrapped with setTo, and each credentials entry is instantiated against the
 * same context.
 */
package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.common.RuntimeUtimacoCredentialsConfig
import com.r3.enm.nsconfig.common.UserUtimacoCredentialsConfig
import com.r3.enm.nsconfig.runtime.PrimWrapper.Companion.setTo
import com.r3.enm.nsconfig.runtime.signingservice.InstantiatedRuntimeUtimacoHsmKeyStoreConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeUtimacoHsmKeyStoreConfig

data class UserUtimacoHsmKeyStoreConfig(
        val host: String,
        val port: Int,
        val users: List<UserUtimacoCredentialsConfig>
) : RuntimeConfigInstantiable<RuntimeUtimacoHsmKeyStoreConfig>() {
    /**
     * The result keeps a reference to this user config beside the converted values; a credentials
     * entry whose runtime form is not RuntimeUtimacoCredentialsConfig fails the cast here with
     * ClassCastException.
     */
    override fun instantiate(context: ConfigContext): RuntimeUtimacoHsmKeyStoreConfig = InstantiatedRuntimeUtimacoHsmKeyStoreConfig(
            this,
            host.setTo(),
            port.setTo(),
            // TODO remove unchecked cast
            users.map { it.instantiate(context) as RuntimeUtimacoCredentialsConfig }
    )
}
