/*
 * Converts a Corda NodeInfo into text lists for the admin API, keeping its platform version and
 * serial.
 */
package com.r3.enm.admin.api.model

import net.corda.core.node.NodeInfo

/**
 * JSON representation of a [NodeInfo]: its addresses and legal names as text.
 */
data class NodeInfoJson(
        val addresses: List<String>,
        val legalIdentities: List<String>,
        val platformVersion: Int,
        val serial: Long) {
    companion object {
        /**
         * Each legal identity is reduced to the string of its X.500 name, so its key is dropped.
         * Each address uses its toString form.
         */
        fun fromNodeInfo(nodeInfo: NodeInfo) = NodeInfoJson(
                addresses = nodeInfo.addresses.map { it.toString() },
                legalIdentities = nodeInfo.legalIdentities.map { it.name.toString() },
                platformVersion = nodeInfo.platformVersion,
                serial = nodeInfo.serial)
    }
}
