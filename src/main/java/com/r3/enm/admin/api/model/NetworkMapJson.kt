/*
 * Turns a network map into an admin API record of string hashes: one for the whole serialized map,
 * one per node info, one for the network parameters, and any pending parameters update.
 */
package com.r3.enm.admin.api.model

import net.corda.core.crypto.SecureHash
import net.corda.core.serialization.serialize
import net.corda.nodeapi.internal.network.NetworkMap

data class NetworkMapJson(val networkMapHash: String,
                          val nodeInfoHashes: List<String>,
                          val networkParameterHash: String,
                          val parametersUpdate: ParametersUpdateJson?) {
    companion object {
        fun fromNetworkMap(networkMap: NetworkMap?): NetworkMapJson? {
            // A null map gives null, not an empty record.
            return networkMap?.let {
                // The map's own hash is taken from its serialized form, so a change to any field
                // gives a new hash.
                val hash = it.serialize().hash.toString()
                val hashedNodes = it.nodeInfoHashes.map(SecureHash::toString)

                NetworkMapJson(
                        networkMapHash = hash,
                        nodeInfoHashes = hashedNodes,
                        networkParameterHash = it.networkParameterHash.toString(),
                        parametersUpdate = ParametersUpdateJson.fromParametersUpdate(it.parametersUpdate))
            }
        }
    }
}
