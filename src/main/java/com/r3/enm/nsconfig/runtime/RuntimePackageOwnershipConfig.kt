package com.r3.enm.nsconfig.runtime

import java.security.PublicKey

/**
 * A package name owned by the holder of a public key.
 */
abstract class RuntimePackageOwnershipConfig(
        val packageName: AbstractPrimWrapper<String>,
        val publicKey: PublicKey,
        val algorithm: AbstractPrimWrapper<String>
) : RuntimeConfig()
