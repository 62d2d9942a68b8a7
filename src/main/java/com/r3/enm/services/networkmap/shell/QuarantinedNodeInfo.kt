package com.r3.enm.services.networkmap.shell

import net.corda.core.node.NodeInfo

/**
 * A node info held back from publication, with why.
 */
data class QuarantinedNodeInfo(val nodeInfoHash: String, val nodeInfo: NodeInfo, val quarantineReason: String)
