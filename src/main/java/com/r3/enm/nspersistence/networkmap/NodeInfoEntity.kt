package com.r3.enm.nspersistence.networkmap

import net.corda.core.serialization.deserialize
import net.corda.nodeapi.internal.SignedNodeInfo
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.Id
import javax.persistence.Lob
import javax.persistence.Table

/**
 * A serialized signed node info, stored under the hex hash of its serialized node info. The node
 * is known by the hash of its first legal identity's key; [isCurrent] marks the node's newest
 * published node info.
 */
@Entity
@Table(name = "node_info")
class NodeInfoEntity(
        @Id
        @Column(name = "node_info_hash", length = 64, nullable = false)
        val nodeInfoHash: String,

        @Lob
        @Column(name = "signed_node_info_bytes", nullable = false)
        val signedNodeInfoBytes: ByteArray,

        @Column(name = "legal_name", length = 512)
        val legalName: String,

        @Column(name = "identity_key_hash", length = 64, nullable = false)
        val identityKeyHash: String,

        @Enumerated(EnumType.STRING)
        @Column(name = "status", length = 16, nullable = false)
        var status: NodeInfoStatus,

        @Column(name = "is_current", nullable = false)
        var isCurrent: Boolean = false,

        @Column(name = "quarantine_reason", length = 1024)
        var quarantineReason: String? = null,

        /**
         * The hash of the network parameters the node last accepted.
         */
        @Column(name = "accepted_parameters_hash", length = 64)
        var acceptedParametersHash: String? = null
) {
    val signedNodeInfo: SignedNodeInfo get() = signedNodeInfoBytes.deserialize()
}
