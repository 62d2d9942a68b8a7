package com.r3.enm.nspersistence

import net.corda.nodeapi.internal.SignedNodeInfo

/**
 * A node info held back from publication, with the hex hash it is stored under and the reason.
 */
data class QuarantinedSignedNodeInfo(val nodeInfoHash: String, val signedNodeInfo: SignedNodeInfo, val quarantineReason: String)
