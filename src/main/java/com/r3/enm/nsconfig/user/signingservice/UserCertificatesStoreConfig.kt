/*
 * Holds the path and optional password of a certificates store, and turns both into a
 * RuntimeCertificatesStoreConfig through setTo.
 */
package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.runtime.PrimWrapper.Companion.setTo
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeCertificatesStoreConfig
import java.nio.file.Path

data class UserCertificatesStoreConfig(
        val file: Path,
        val password: String?
) : RuntimeConfigInstantiable<RuntimeCertificatesStoreConfig>() {
    /**
     * A null password is passed to setTo as is, with no default applied.
     */
    override fun instantiate(context: ConfigContext): RuntimeCertificatesStoreConfig {
        return RuntimeCertificatesStoreConfig(
                userConfig = this,
                file = file.setTo(),
                password = password.setTo()
        )
    }
}
