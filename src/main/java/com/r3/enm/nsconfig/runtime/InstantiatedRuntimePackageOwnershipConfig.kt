/*
 * Builds a package ownership runtime config and keeps its UserPackageOwnershipConfig.
 */
package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.user.UserPackageOwnershipConfig
import java.security.PublicKey

/**
 * publicKey is passed as a bare PublicKey, while packageName and algorithm arrive wrapped.
 */
class InstantiatedRuntimePackageOwnershipConfig(override val userConfig: UserPackageOwnershipConfig,
                                                packageName: AbstractPrimWrapper<String>,
                                                publicKey: PublicKey,
                                                algorithm: AbstractPrimWrapper<String>) : RuntimePackageOwnershipConfig(packageName, publicKey, algorithm)
