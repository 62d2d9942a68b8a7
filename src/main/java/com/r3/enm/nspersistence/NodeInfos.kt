package com.r3.enm.nspersistence

import net.corda.core.node.NodeInfo

/**
 * The current published node infos: those of the public network, and those of each private
 * network keyed by network id.
 */
class NodeInfos(val publicNodeInfos: List<NodeInfo>, val privateNodeInfos: Map<String, List<NodeInfo>>)
