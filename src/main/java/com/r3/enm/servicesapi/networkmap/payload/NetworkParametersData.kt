package com.r3.enm.servicesapi.networkmap.payload

import net.corda.core.node.NetworkParameters
import net.corda.core.serialization.CordaSerializable

/**
 * Stored network parameters with the hex string of their hash and whether they are signed yet.
 */
@CordaSerializable
data class NetworkParametersData(
        val networkParameters: NetworkParameters,
        val hash: String,
        val isSigned: Boolean
)
