/*
 * Looks node infos up by hash, first in a local map and then in the node info storage. It takes
 * the list of hashes from the storage wrapper's current public map, so the node infos served
 * follow that wrapper's refreshes, while acknowledgements go straight to storage.
 */
package com.r3.enm.services.networkmap.webservice.storagewrappers

import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeNetworkMapConfig
import com.r3.enm.nspersistence.NodeInfoStorage
import net.corda.core.crypto.SecureHash
import net.corda.nodeapi.internal.SignedNodeInfo
import java.security.PublicKey
import java.util.concurrent.ConcurrentHashMap

/**
 * Serves the node infos of the map cached by [storageWrapper]. A node info never changes under its
 * hash, so each one found is cached for good.
 */
class NodeInfoStorageCacheWrapper(private val storageWrapper: NetworkMapStorageWrapper,
                                  private val nodeInfoStorage: NodeInfoStorage,
                                  config: RuntimeNetworkMapConfig,
                                  override val ctx: LoggingContext) : NodeInfoStorageWrapper, ENMLoggable {
    /**
     * Entries are never removed. A hash the storage cannot find is not stored, so each later
     * lookup asks the storage again.
     */
    private val nodeInfos = ConcurrentHashMap<SecureHash, SignedNodeInfo>()

    /**
     * Gives null when there is no map, no public map or no hash list. A hash whose node info the
     * storage lacks is dropped by mapNotNull rather than failing the whole list.
     */
    override val signedNodeInfos: List<SignedNodeInfo>?
        get() = storageWrapper.networkMaps?.publicNetworkMap?.networkMap?.nodeInfoHashes?.mapNotNull { getNodeInfo(it) }

    override fun getNodeInfo(nodeInfoHash: SecureHash): SignedNodeInfo? =
            nodeInfos[nodeInfoHash] ?: nodeInfoStorage.getNodeInfo(nodeInfoHash)?.also { nodeInfos[nodeInfoHash] = it }

    /**
     * Not cached: each acknowledgement is written through to the node info storage.
     */
    override fun ackNodeInfoParametersUpdate(publicKey: PublicKey, acceptedParametersHash: SecureHash) =
            nodeInfoStorage.ackNodeInfoParametersUpdate(publicKey, acceptedParametersHash)
}
