package com.r3.enm.nsconfig.runtime

import java.time.Instant

/**
 * A network parameters update: its description and the deadline for nodes to accept it.
 */
abstract class RuntimeNetworkParametersUpdateConfig(
        val description: AbstractPrimWrapper<String>,
        val updateDeadline: AbstractPrimWrapper<Instant>
) : RuntimeConfig()
