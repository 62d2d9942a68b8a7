package com.r3.enm.nsconfig.runtime

import java.nio.file.Path

/**
 * A TLS trust store.
 */
abstract class RuntimeSSLTrustStoreConfig(
        location: AbstractPrimWrapper<Path>,
        password: AbstractPrimWrapper<String>
) : RuntimeKeyStoreConfig(location, password)
