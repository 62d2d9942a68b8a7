/*
 * Builds a notary runtime config and keeps the UserNotaryConfig it was built from as userConfig.
 */
package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.user.UserNotaryConfig
import java.nio.file.Path
import net.corda.core.identity.CordaX500Name

/**
 * notaryNodeInfoFile and notaryX500Name wrap values that may be null, while validating always
 * holds a Boolean.
 */
open class InstantiatedRuntimeNotaryConfig(override val userConfig: UserNotaryConfig,
                                           notaryNodeInfoFile: AbstractPrimWrapper<Path?>,
                                           notaryX500Name: AbstractPrimWrapper<CordaX500Name?>,
                                           validating: AbstractPrimWrapper<Boolean>) : RuntimeNotaryConfig(notaryNodeInfoFile, notaryX500Name, validating)
