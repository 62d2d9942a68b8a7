/*
 * Holds a resolved SSL key store next to its user config; the secondary constructor lets callers
 * pass plain strings instead of prebuilt wrappers.
 */
package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.user.UserSSLKeyStoreConfig

import java.nio.file.Path
import java.nio.file.Paths

/**
 * The primary form keeps each wrapper's isExplicitlySet flag exactly as the caller built it.
 */
class InstantiatedRuntimeSSLKeyStoreConfig(
        override val userConfig: UserSSLKeyStoreConfig,
        location: AbstractPrimWrapper<Path>,
        password: AbstractPrimWrapper<String>,
        keyAlias: AbstractPrimWrapper<String>,
        keyPassword: AbstractPrimWrapper<String>
) : RuntimeSSLKeyStoreConfig(
        location = location,
        password = password,
        keyAlias = keyAlias,
        keyPassword = keyPassword
) {
    /**
     * Every field is wrapped with setTo, so all four report explicitly set; location goes through
     * Paths.get, so "certs/node.jks" becomes a relative Path and a malformed string throws
     * InvalidPathException.
     */
    constructor(
            userConfig: UserSSLKeyStoreConfig,
            location: String,
            password: String,
            keyAlias: String,
            keyPassword: String
    ) : this(
            userConfig = userConfig,
            location = PrimWrapper.setTo(Paths.get(location)),
            password = PrimWrapper.setTo(password),
            keyAlias = PrimWrapper.setTo(keyAlias),
            keyPassword = PrimWrapper.setTo(keyPassword)
    )
}
