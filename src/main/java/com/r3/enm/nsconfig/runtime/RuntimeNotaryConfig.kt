package com.r3.enm.nsconfig.runtime

import net.corda.core.identity.CordaX500Name
import java.nio.file.Path

/**
 * A notary of the network parameters, given by its node info file or by its X.500 name.
 */
abstract class RuntimeNotaryConfig(
        val notaryNodeInfoFile: AbstractPrimWrapper<Path?>,
        val notaryX500Name: AbstractPrimWrapper<CordaX500Name?>,
        val validating: AbstractPrimWrapper<Boolean>
) : RuntimeConfig()
