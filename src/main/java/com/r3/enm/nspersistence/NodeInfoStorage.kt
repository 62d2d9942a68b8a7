package com.r3.enm.nspersistence

import net.corda.core.crypto.SecureHash
import net.corda.core.node.NodeInfo
import net.corda.nodeapi.internal.NodeInfoAndSigned
import net.corda.nodeapi.internal.SignedNodeInfo
import java.security.PublicKey

/**
 * The Network Map's node infos, keyed by the hash of their serialized form. A node info is staged
 * while its publication is pending, then published or quarantined. Only the newest published node
 * info of a node is current; older ones can still be read by hash.
 */
interface NodeInfoStorage {
    val nodeInfosFromStaging: List<SignedNodeInfo>

    val nodeInfosFromQuarantine: List<QuarantinedSignedNodeInfo>

    /**
     * Publishes the node info as its node's current one, in place of the node's previous one,
     * whose accepted parameters update carries over. Returns the node info hash.
     */
    fun putNodeInfo(nodeInfoAndSigned: NodeInfoAndSigned): SecureHash

    /**
     * Stages the node info, unless it is stored already.
     */
    fun putNodeInfoToStaging(nodeInfoAndSigned: NodeInfoAndSigned)

    /**
     * Publishes a staged node info, or quarantines it when its node has a newer node info
     * published. Does nothing when no node info with this hash is staged.
     */
    fun publishNodeInfoFromStaging(nodeInfoHash: SecureHash)

    /**
     * A published node info, current or not.
     */
    fun getNodeInfo(nodeInfoHash: SecureHash): SignedNodeInfo?

    fun getNodeInfoFromStaging(nodeInfoHash: SecureHash): SignedNodeInfo?

    fun getNodeInfoFromQuarantine(nodeInfoHash: SecureHash): SignedNodeInfo?

    fun deleteQuarantinedNodeInfo(nodeInfoHash: SecureHash)

    /**
     * Records that the node whose first legal identity has [publicKey] accepted the parameters with
     * [acceptedParametersHash]. Throws IllegalArgumentException when the node has no current node
     * info.
     */
    fun ackNodeInfoParametersUpdate(publicKey: PublicKey, acceptedParametersHash: SecureHash)

    /**
     * One page (0-based) of the current node infos, with their hashes, that have or have not
     * accepted the update to the parameters with [parametersHash]. Throws
     * ParametersUpdateNotFoundException when no update has these parameters.
     */
    fun getNodesWithParametersUpdate(accepted: Boolean, parametersHash: SecureHash, pageSize: Int, pageNumber: Int): List<Pair<String, NodeInfo>>
}
