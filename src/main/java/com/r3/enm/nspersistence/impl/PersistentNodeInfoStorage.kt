/*
 * Keeps signed node infos keyed by the hash of their raw bytes, with a status of STAGED,
 * QUARANTINED or PUBLISHED. A node info is either staged or published directly. A staged one is
 * published only if no current published node info of the same first identity key has a higher
 * serial, and otherwise it is quarantined with a reason. Among the published rows of one key,
 * publish keeps the one published last marked current and carries the node's acceptance of a
 * parameters update over to it. The network map and the parameters update queries read only these
 * current published rows.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.CordaPersistence
import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.NodeInfoStorage
import com.r3.enm.nspersistence.QuarantinedSignedNodeInfo
import com.r3.enm.nspersistence.networkmap.NodeInfoEntity
import com.r3.enm.nspersistence.networkmap.NodeInfoStatus
import net.corda.core.crypto.SecureHash
import net.corda.core.internal.hash
import net.corda.core.node.NodeInfo
import net.corda.core.serialization.serialize
import net.corda.nodeapi.internal.NodeInfoAndSigned
import net.corda.nodeapi.internal.SignedNodeInfo
import java.security.PublicKey

class PersistentNodeInfoStorage(private val database: CordaPersistence, ctx_: LoggingContext) : NodeInfoStorage, ENMLoggable {
    override val ctx: LoggingContext = ctx_.subContext("Node Info Storage")

    override val nodeInfosFromStaging: List<SignedNodeInfo>
        get() = database.transaction { withStatus(NodeInfoStatus.STAGED).map { it.signedNodeInfo } }

    override val nodeInfosFromQuarantine: List<QuarantinedSignedNodeInfo>
        get() = database.transaction {
            // A missing quarantine reason becomes an empty string.
            withStatus(NodeInfoStatus.QUARANTINED).map { QuarantinedSignedNodeInfo(it.nodeInfoHash, it.signedNodeInfo, it.quarantineReason ?: "") }
        }

    override fun putNodeInfo(nodeInfoAndSigned: NodeInfoAndSigned): SecureHash {
        val hash = nodeInfoAndSigned.signed.raw.hash
        database.transaction {
            // A known hash is not stored again, and its row is published and made current whatever
            // its status, even staged or quarantined. Unlike publishNodeInfoFromStaging, this path
            // does not compare serials.
            val entity = session.find(NodeInfoEntity::class.java, hash.toString())
                    ?: newEntity(nodeInfoAndSigned, NodeInfoStatus.PUBLISHED).also { session.persist(it) }
            publish(entity)
        }
        opsLogger.info("Published node info $hash of ${nodeInfoAndSigned.nodeInfo.legalIdentities.first().name}")
        return hash
    }

    override fun putNodeInfoToStaging(nodeInfoAndSigned: NodeInfoAndSigned) {
        val hash = nodeInfoAndSigned.signed.raw.hash
        database.transaction {
            // An existing row with the same hash keeps its status, so staging a node info that is
            // already published or quarantined changes nothing.
            if (session.find(NodeInfoEntity::class.java, hash.toString()) == null) {
                session.persist(newEntity(nodeInfoAndSigned, NodeInfoStatus.STAGED))
            }
        }
        opsLogger.info("Staged node info $hash of ${nodeInfoAndSigned.nodeInfo.legalIdentities.first().name}")
    }

    override fun publishNodeInfoFromStaging(nodeInfoHash: SecureHash) {
        database.transaction {
            // A hash that is missing or not staged logs a warning and returns without any change.
            val entity = find(nodeInfoHash, NodeInfoStatus.STAGED) ?: run {
                opsLogger.warn("No node info $nodeInfoHash is staged, so there is nothing to publish")
                return@transaction
            }
            val serial = entity.signedNodeInfo.verified().serial
            // A staged serial 5 against a current published serial 7 of the same key is
            // quarantined. Against a serial of 5 or 3 it is published, and the old row stops being
            // current.
            val newer = currentNodeInfos(entity.identityKeyHash).map { it.signedNodeInfo.verified() }.firstOrNull { it.serial > serial }
            if (newer != null) {
                entity.status = NodeInfoStatus.QUARANTINED
                entity.quarantineReason = "A newer node info (serial ${newer.serial}) of ${entity.legalName} is published already"
                opsLogger.error("Quarantined node info $nodeInfoHash: ${entity.quarantineReason}")
            } else {
                publish(entity)
                opsLogger.info("Published staged node info $nodeInfoHash of ${entity.legalName}")
            }
        }
    }

    override fun getNodeInfo(nodeInfoHash: SecureHash): SignedNodeInfo? =
            database.transaction { find(nodeInfoHash, NodeInfoStatus.PUBLISHED)?.signedNodeInfo }

    override fun getNodeInfoFromStaging(nodeInfoHash: SecureHash): SignedNodeInfo? =
            database.transaction { find(nodeInfoHash, NodeInfoStatus.STAGED)?.signedNodeInfo }

    override fun getNodeInfoFromQuarantine(nodeInfoHash: SecureHash): SignedNodeInfo? =
            database.transaction { find(nodeInfoHash, NodeInfoStatus.QUARANTINED)?.signedNodeInfo }

    override fun deleteQuarantinedNodeInfo(nodeInfoHash: SecureHash) {
        database.transaction { find(nodeInfoHash, NodeInfoStatus.QUARANTINED)?.let { session.delete(it) } }
    }

    override fun ackNodeInfoParametersUpdate(publicKey: PublicKey, acceptedParametersHash: SecureHash) {
        database.transaction {
            // Records the acceptance on every current published row with this key hash. With no
            // such row, require throws IllegalArgumentException, and publish later carries the
            // value over to the node's next node info.
            val nodeInfos = currentNodeInfos(publicKey.hash.toString())
            require(nodeInfos.isNotEmpty()) { "No published node info has the key ${publicKey.hash} as its first identity key" }
            nodeInfos.forEach { it.acceptedParametersHash = acceptedParametersHash.toString() }
        }
        opsLogger.info("The node with key ${publicKey.hash} accepted the network parameters $acceptedParametersHash")
    }

    override fun getNodesWithParametersUpdate(accepted: Boolean, parametersHash: SecureHash, pageSize: Int, pageNumber: Int): List<Pair<String, NodeInfo>> {
        return database.transaction {
            // Throws ParametersUpdateNotFoundException before any node is read when no update row
            // points at these parameters.
            val updates = session.createQuery("select count(u) from ParametersUpdateEntity u where u.networkParameters.hash = :hash",
                    Long::class.javaObjectType).setParameter("hash", parametersHash.toString()).uniqueResult()
            if (updates == 0L) throw ParametersUpdateNotFoundException("There is no network parameters update to the parameters $parametersHash")
            // Not accepted covers nodes that accepted nothing and nodes that accepted other
            // parameters.
            val acceptance = if (accepted) "n.acceptedParametersHash = :hash" else "(n.acceptedParametersHash is null or n.acceptedParametersHash <> :hash)"
            // Paging is zero-based, so pageNumber 2 with pageSize 10 skips 20 rows. Ordering by
            // hash keeps the pages in a fixed order.
            session.createQuery("from NodeInfoEntity n where n.status = :status and n.isCurrent = true and $acceptance order by n.nodeInfoHash",
                    NodeInfoEntity::class.java)
                    .setParameter("status", NodeInfoStatus.PUBLISHED)
                    .setParameter("hash", parametersHash.toString())
                    .setFirstResult(pageNumber * pageSize)
                    .setMaxResults(pageSize)
                    .resultList
                    .map { it.nodeInfoHash to it.signedNodeInfo.verified() }
        }
    }

    private fun newEntity(nodeInfoAndSigned: NodeInfoAndSigned, status: NodeInfoStatus): NodeInfoEntity {
        // The identity and its key hash come from the first legal identity, which is the key that
        // publish and the acknowledgements group by.
        val identity = nodeInfoAndSigned.nodeInfo.legalIdentities.first()
        return NodeInfoEntity(
                nodeInfoHash = nodeInfoAndSigned.signed.raw.hash.toString(),
                signedNodeInfoBytes = nodeInfoAndSigned.signed.serialize().bytes,
                legalName = identity.name.toString(),
                identityKeyHash = identity.owningKey.hash.toString(),
                status = status)
    }

    /**
     * Makes the node info its node's current published one. The node's acceptance of a parameters
     * update carries over from the node info it replaces.
     */
    private fun DatabaseTransaction.publish(entity: NodeInfoEntity) {
        // Other current rows of the same key stop being current. The identity check leaves out the
        // entity itself when it is current already.
        val previous = currentNodeInfos(entity.identityKeyHash).filter { it !== entity }
        previous.forEach { it.isCurrent = false }
        entity.status = NodeInfoStatus.PUBLISHED
        entity.isCurrent = true
        // A quarantined row published through putNodeInfo loses its quarantine reason.
        entity.quarantineReason = null
        // The node info keeps its own accepted hash if it has one, and otherwise takes the first
        // non-null hash of the rows it replaces. A node that accepted parameters H and then
        // republishes therefore still counts as having accepted H.
        entity.acceptedParametersHash = entity.acceptedParametersHash ?: previous.firstNotNullOfOrNull { it.acceptedParametersHash }
    }

    /**
     * Returns null both for an unknown hash and for a row in another status.
     */
    private fun DatabaseTransaction.find(nodeInfoHash: SecureHash, status: NodeInfoStatus): NodeInfoEntity? =
            session.find(NodeInfoEntity::class.java, nodeInfoHash.toString())?.takeIf { it.status == status }

    private fun DatabaseTransaction.withStatus(status: NodeInfoStatus): List<NodeInfoEntity> =
            session.createQuery("from NodeInfoEntity n where n.status = :status", NodeInfoEntity::class.java)
                    .setParameter("status", status).resultList

    /**
     * Current published rows for one key. publish leaves at most one marked current, but callers
     * handle a list.
     */
    private fun DatabaseTransaction.currentNodeInfos(identityKeyHash: String): List<NodeInfoEntity> =
            session.createQuery("from NodeInfoEntity n where n.identityKeyHash = :key and n.status = :status and n.isCurrent = true",
                    NodeInfoEntity::class.java)
                    .setParameter("key", identityKeyHash)
                    .setParameter("status", NodeInfoStatus.PUBLISHED)
                    .resultList
}
