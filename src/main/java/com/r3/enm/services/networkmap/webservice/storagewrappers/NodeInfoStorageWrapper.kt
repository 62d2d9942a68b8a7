package com.r3.enm.services.networkmap.webservice.storagewrappers

import net.corda.core.crypto.SecureHash
import net.corda.nodeapi.internal.SignedNodeInfo
import java.security.PublicKey

/**
 * The view of the node info storage that the REST handlers use.
 */
interface NodeInfoStorageWrapper {
    /** The node infos of the current public network map. */
    val signedNodeInfos: List<SignedNodeInfo>?
    fun getNodeInfo(nodeInfoHash: SecureHash): SignedNodeInfo?
    fun ackNodeInfoParametersUpdate(publicKey: PublicKey, acceptedParametersHash: SecureHash)
}
