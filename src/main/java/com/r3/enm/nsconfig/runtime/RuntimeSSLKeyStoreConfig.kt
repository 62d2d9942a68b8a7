package com.r3.enm.nsconfig.runtime

import java.nio.file.Path

/**
 * A TLS key store with the alias and password of its key.
 */
abstract class RuntimeSSLKeyStoreConfig(
        location: AbstractPrimWrapper<Path>,
        password: AbstractPrimWrapper<String>,
        val keyAlias: AbstractPrimWrapper<String>,
        val keyPassword: AbstractPrimWrapper<String>
) : RuntimeKeyStoreConfig(location, password)
