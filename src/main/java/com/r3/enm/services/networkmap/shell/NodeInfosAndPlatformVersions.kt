/*
 * Bundles public node infos with platform version statistics for publicNetworkNodeInfos.
 */
package com.r3.enm.services.networkmap.shell

import net.corda.core.node.NodeInfo

data class NodeInfosAndPlatformVersions(val nodeInfos: List<NodeInfo>, val platformVersionsStats: List<PlatformVersionStat>)
