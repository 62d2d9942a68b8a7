package com.r3.enm.servicesapi.networkmap.payload

import net.corda.core.serialization.CordaSerializable
import net.corda.nodeapi.internal.network.NetworkMap

/**
 * The public network map, null when there is none, and the private network maps keyed by network
 * id.
 */
@CordaSerializable
data class NetworkMapsData(
        val publicNetworkMap: NetworkMap?,
        val privateNetworkMaps: Map<String, NetworkMap>
)
