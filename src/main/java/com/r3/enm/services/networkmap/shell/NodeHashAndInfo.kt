/*
 * Pairs a node info hash string with its NodeInfo for nodesAcceptedParametersUpdate results.
 */
package com.r3.enm.services.networkmap.shell

import net.corda.core.node.NodeInfo

data class NodeHashAndInfo(val nodeInfoHash: String, val nodeInfo: NodeInfo)
