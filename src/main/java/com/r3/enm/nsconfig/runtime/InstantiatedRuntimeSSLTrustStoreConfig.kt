/*
 * Holds a resolved SSL trust store and its user config, with a secondary constructor that takes
 * unwrapped values.
 */
package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.user.UserSSLTrustStoreConfig

import java.nio.file.Path

class InstantiatedRuntimeSSLTrustStoreConfig(
        override val userConfig: UserSSLTrustStoreConfig,
        location: AbstractPrimWrapper<Path>, password: AbstractPrimWrapper<String>
) : RuntimeSSLTrustStoreConfig(
        location = location,
        password = password
) {
    /**
     * Unlike the key store form, location arrives as a Path, so nothing is parsed; both values are
     * marked explicitly set through setTo.
     */
    constructor(userConfig: UserSSLTrustStoreConfig,
                location: Path,
                password: String)
            : this(
            userConfig = userConfig,
            location = PrimWrapper.setTo(location),
            password = PrimWrapper.setTo(password)
    )
}
