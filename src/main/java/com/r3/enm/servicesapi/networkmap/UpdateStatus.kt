package com.r3.enm.servicesapi.networkmap

import net.corda.core.serialization.CordaSerializable

/**
 * The state of a scheduled parameters update: NEW while it is advertised to the nodes, FLAG_DAY
 * once the network has switched to its parameters.
 */
@CordaSerializable
enum class UpdateStatus {
    NEW, FLAG_DAY
}
