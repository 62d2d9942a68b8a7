package com.r3.enm.servicesapi.networkmap.payload

import net.corda.core.crypto.SecureHash
import net.corda.core.serialization.CordaSerializable

/**
 * The hashes of the published node infos: the public ones, and those of each private network
 * keyed by network id.
 */
@CordaSerializable
data class NodeInfoHashes(
        val publicNodeInfoHashes: List<SecureHash>,
        val privateNodeInfoHashes: Map<String, List<SecureHash>>
)
