/*
 * Runtime certificate-store config tied to its UserCertificatesStoreConfig. It holds a wrapped
 * file path and a wrapped password that may be null.
 */
package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeConfig
import com.r3.enm.nsconfig.user.signingservice.UserCertificatesStoreConfig
import java.nio.file.Path

class RuntimeCertificatesStoreConfig(
    override val userConfig: UserCertificatesStoreConfig,
    file: AbstractPrimWrapper<out Path>,
    val password: AbstractPrimWrapper<String?>
) : RuntimeConfig() {
    /**
     * Accepts a wrapper of any Path subtype and exposes it as AbstractPrimWrapper<Path> through an
     * unchecked cast.
     */
    @Suppress("UNCHECKED_CAST")
    val file: AbstractPrimWrapper<Path> = file as AbstractPrimWrapper<Path>
}
