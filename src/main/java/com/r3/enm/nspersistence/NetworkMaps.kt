package com.r3.enm.nspersistence

import com.r3.enm.nspersistence.networkmap.NetworkMapEntity
import net.corda.core.crypto.SecureHash

/**
 * The newest signed network map of the public network, null when there is none, and of each
 * private network, keyed by network id.
 */
class NetworkMaps(val publicNetworkMap: NetworkMapEntity?, val privateNetworkMaps: Map<String, NetworkMapEntity>) {
    /**
     * The node info hashes listed in any of the maps.
     */
    val allNodeInfoHashes: Set<SecureHash>
        get() = (listOfNotNull(publicNetworkMap) + privateNetworkMaps.values).flatMap { it.networkMap.nodeInfoHashes }.toSet()
}
