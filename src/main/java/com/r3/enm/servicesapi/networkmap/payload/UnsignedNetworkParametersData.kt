package com.r3.enm.servicesapi.networkmap.payload

import net.corda.core.node.NetworkParameters
import net.corda.core.serialization.CordaSerializable
import net.corda.nodeapi.internal.network.ParametersUpdate

/**
 * Network parameters waiting to be signed, with the hex string of their hash and the update that
 * schedules them, null for an initial set.
 */
@CordaSerializable
data class UnsignedNetworkParametersData(
        val networkParameters: NetworkParameters,
        val hash: String,
        val parametersUpdate: ParametersUpdate?
)
