/*
 * Builds a local keystore runtime config that keeps its UserLocalKeyStoreConfig and can open the
 * keystore it describes.
 */
package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.user.signingservice.UserLocalKeyStoreConfig
import java.nio.file.Path
import net.corda.nodeapi.internal.crypto.X509KeyStore

class InstantiatedRuntimeLocalKeyStoreConfig(override val userConfig: UserLocalKeyStoreConfig,
                                             file: AbstractPrimWrapper<out Path>,
                                             password: String) : RuntimeLocalKeyStoreConfig(file, password) {
    /**
     * file() and password() read values held by the base class, and createIfMissing goes straight
     * to X509KeyStore.fromFile.
     */
    override fun load(createIfMissing: Boolean) = X509KeyStore.fromFile(file(), password(), createIfMissing)
}
