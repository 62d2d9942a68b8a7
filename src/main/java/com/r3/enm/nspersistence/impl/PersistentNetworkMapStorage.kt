/*
 * Stores signed network maps, network parameters and the pending parameters update, and links them
 * together. Parameters are keyed by the hash of their serialized form, whether signed or not. A
 * network map can be saved only against stored, signed parameters, and the newest map row for each
 * network id is the current one. The update with the highest id counts as current: scheduling a
 * new update removes the old one, cancelling removes it, and switchFlagDay marks it so that the
 * next public map using its parameters deletes it as done. Parameters of a removed update that no
 * map uses are deleted with it.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.CordaPersistence
import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.NetworkMapStorage
import com.r3.enm.nspersistence.NetworkMaps
import com.r3.enm.nspersistence.NodeInfos
import com.r3.enm.nspersistence.networkmap.NetworkMapEntity
import com.r3.enm.nspersistence.networkmap.NetworkParametersEntity
import com.r3.enm.nspersistence.networkmap.NodeInfoEntity
import com.r3.enm.nspersistence.networkmap.NodeInfoStatus
import com.r3.enm.nspersistence.networkmap.ParametersUpdateEntity
import com.r3.enm.servicesapi.networkmap.UpdateStatus
import net.corda.core.crypto.SecureHash
import net.corda.core.internal.DigitalSignatureWithCert
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.node.NetworkParameters
import net.corda.core.serialization.serialize
import net.corda.nodeapi.internal.network.NetworkMap
import java.time.Instant

class PersistentNetworkMapStorage(private val database: CordaPersistence, ctx_: LoggingContext) : NetworkMapStorage, ENMLoggable {
    override val ctx: LoggingContext = ctx_.subContext("Network Map Storage")

    override fun getNetworkMaps(): NetworkMaps = database.transaction {
        // The newest map of each network id; the null id of the public network forms one group.
        val maps = session.createQuery("from NetworkMapEntity m where m.id in " +
                "(select max(n.id) from NetworkMapEntity n group by n.networkId)", NetworkMapEntity::class.java).resultList
        // The grouping gives one row per network id, so singleOrNull finds at most one public map,
        // and it yields null when no public map exists.
        NetworkMaps(maps.singleOrNull { it.networkId == null },
                maps.filter { it.networkId != null }.associateBy { it.networkId!! })
    }

    /**
     * These are the parameters of the newest public map, not the newest stored ones, and the two
     * can differ while an update is scheduled.
     */
    override fun getCurrentNetworkParameters(): NetworkParametersEntity? = database.transaction {
        session.createQuery("select m.networkParameters from NetworkMapEntity m where m.networkId is null order by m.id desc",
                NetworkParametersEntity::class.java).setMaxResults(1).uniqueResult()
    }

    /**
     * Picks the newest by creation time, signed or not, so the result can be the unsigned
     * parameters of a scheduled update.
     */
    override fun getLatestNetworkParameters(): NetworkParametersEntity? = database.transaction {
        session.createQuery("from NetworkParametersEntity p order by p.createdTime desc", NetworkParametersEntity::class.java)
                .setMaxResults(1).uniqueResult()
    }

    override fun getLatestSignedNetworkParameters(): NetworkParametersEntity? = database.transaction {
        session.createQuery("from NetworkParametersEntity p where p.signatureBytes is not null order by p.createdTime desc",
                NetworkParametersEntity::class.java).setMaxResults(1).uniqueResult()
    }

    /**
     * The hash string is the row's id, and null comes back when no row has it.
     */
    override fun getSignedNetworkParameters(hash: SecureHash): SignedDataWithCert<NetworkParameters>? = database.transaction {
        session.find(NetworkParametersEntity::class.java, hash.toString())?.toSignedNetworkParameters()
    }

    override fun getCurrentParametersUpdate(): ParametersUpdateEntity? = database.transaction { currentParametersUpdate() }

    override fun getNodeInfos(): NodeInfos = database.transaction {
        // Lists only published rows marked current, which PersistentNodeInfoStorage.publish keeps
        // per identity key.
        val nodeInfos = session.createQuery("from NodeInfoEntity n where n.status = :status and n.isCurrent = true",
                NodeInfoEntity::class.java).setParameter("status", NodeInfoStatus.PUBLISHED).resultList
        // Publication takes no private network id, so every node info is on the public network.
        NodeInfos(nodeInfos.map { it.signedNodeInfo.verified() }, emptyMap())
    }

    override fun saveNewNetworkMap(networkId: String?, signedNetworkMap: SignedDataWithCert<NetworkMap>) {
        // verified() checks the signature before any transaction opens, so a bad signature throws
        // before anything is written.
        val networkMap = signedNetworkMap.verified()
        database.transaction {
            val parametersHash = networkMap.networkParameterHash.toString()
            val networkParameters = session.find(NetworkParametersEntity::class.java, parametersHash)
                    ?: throw IllegalArgumentException("The network parameters $parametersHash of the network map are not stored")
            // require throws IllegalArgumentException when the stored parameters have no
            // signature.
            require(networkParameters.isSigned) { "The network parameters $parametersHash of the network map are not signed" }
            session.persist(NetworkMapEntity(
                    networkId = networkId,
                    networkMapBytes = signedNetworkMap.raw.bytes,
                    signatureBytes = signedNetworkMap.sig.serialize().bytes,
                    networkParameters = networkParameters))
            // Only a public map completes an update. When the current update is at FLAG_DAY and
            // this map uses its parameters, the update row is deleted, and the parameters stay
            // because the new map refers to them.
            if (networkId == null) {
                currentParametersUpdate()?.takeIf { it.status == UpdateStatus.FLAG_DAY && it.networkParameters.hash == parametersHash }?.let {
                    opsLogger.info("The public network map now uses the parameters of update ${it.id}, which is complete")
                    session.delete(it)
                }
            }
        }
        opsLogger.info("Saved a network map: networkId=$networkId, networkParameters=${networkMap.networkParameterHash}, " +
                "nodeInfos=${networkMap.nodeInfoHashes.size}")
    }

    override fun saveNetworkParameters(networkParameters: NetworkParameters, signature: DigitalSignatureWithCert?): SecureHash {
        val serialized = networkParameters.serialize()
        // The signature, if given, is checked against the serialized bytes before anything is
        // stored.
        signature?.verify(serialized.bytes)
        val signatureBytes = signature?.serialize()?.bytes
        val hash = serialized.hash
        database.transaction {
            val existing = session.find(NetworkParametersEntity::class.java, hash.toString())
            // The hash is the key, so saving the same parameters twice keeps one row. A later call
            // that brings a signature adds it to an unsigned row, and a call without one never
            // clears an existing signature.
            if (existing == null) {
                session.persist(NetworkParametersEntity(hash.toString(), Instant.now(), serialized.bytes, signatureBytes))
            } else if (signatureBytes != null) {
                existing.signatureBytes = signatureBytes
            }
        }
        opsLogger.info("Saved network parameters: hash=$hash, signed=${signature != null}")
        return hash
    }

    override fun saveNewParametersUpdate(networkParameters: NetworkParameters, description: String, updateDeadline: Instant) {
        database.transaction {
            val hash = saveNetworkParameters(networkParameters, null).toString()
            // If the old update has the same parameters hash H as the new one,
            // removeParametersUpdate deletes only the update row and returns before its check, so
            // the new update can still refer to H.
            currentParametersUpdate()?.let { removeParametersUpdate(it, keepParametersHash = hash) }
            val parameters = session.find(NetworkParametersEntity::class.java, hash)
            session.persist(ParametersUpdateEntity(networkParameters = parameters, description = description, updateDeadline = updateDeadline))
            opsLogger.info("Scheduled a network parameters update: parameters=$hash, deadline=$updateDeadline")
        }
    }

    /**
     * Only marks the update. Its row is deleted later, by saveNewNetworkMap with a public map that
     * uses its parameters. An unknown id throws ParametersUpdateNotFoundException.
     */
    override fun switchFlagDay(parametersUpdateId: Long) {
        database.transaction {
            findParametersUpdate(parametersUpdateId).status = UpdateStatus.FLAG_DAY
        }
        opsLogger.info("Network parameters update $parametersUpdateId reached its flag day")
    }

    /**
     * Removes the update, and its parameters too unless a network map uses them. An unknown id
     * throws ParametersUpdateNotFoundException.
     */
    override fun cancelParametersUpdate(parametersUpdateId: Long) {
        database.transaction {
            removeParametersUpdate(findParametersUpdate(parametersUpdateId))
        }
        opsLogger.info("Cancelled network parameters update $parametersUpdateId")
    }

    /**
     * The update with the highest id is the current one, and the result is null when none is
     * stored.
     */
    private fun DatabaseTransaction.currentParametersUpdate(): ParametersUpdateEntity? =
            session.createQuery("from ParametersUpdateEntity u order by u.id desc", ParametersUpdateEntity::class.java)
                    .setMaxResults(1).uniqueResult()

    private fun DatabaseTransaction.findParametersUpdate(id: Long): ParametersUpdateEntity =
            session.find(ParametersUpdateEntity::class.java, id)
                    ?: throw ParametersUpdateNotFoundException("There is no network parameters update with id $id")

    /**
     * Deletes the update, and its parameters unless a network map refers to them or they are
     * [keepParametersHash], so that they are no longer the latest parameters.
     */
    private fun DatabaseTransaction.removeParametersUpdate(update: ParametersUpdateEntity, keepParametersHash: String? = null) {
        val parameters = update.networkParameters
        session.delete(update)
        // Kept parameters return before the count. If one map uses the parameters the count is 1
        // and only the update row goes; at 0 the parameters row is deleted as well.
        if (parameters.hash == keepParametersHash) return
        val usedByMaps = session.createQuery("select count(m) from NetworkMapEntity m where m.networkParameters = :parameters",
                Long::class.javaObjectType).setParameter("parameters", parameters).uniqueResult()
        if (usedByMaps == 0L) session.delete(parameters)
    }
}
