/*
 * Publishes signed node infos to NodeInfoStorage, either directly or through a two-phase path. In
 * the two-phase path a new node info goes into staging, and a task on a single-thread scheduled
 * executor then calls publishNodeInfoFromStaging with its hash. Hashes that are already published,
 * staged or quarantined are checked first. Staged entries found at construction are resubmitted
 * the same way.
 */
package com.r3.enm.services.networkmap

import com.r3.corda.networkmanage.common.utils.executeTaskWithBackOff
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.NodeInfoStorage
import net.corda.core.crypto.SecureHash
import net.corda.core.utilities.seconds
import net.corda.nodeapi.internal.NodeInfoAndSigned
import java.util.concurrent.Executors

class NodeInfoPublisher(private val nodeInfoStorage: NodeInfoStorage, override val ctx: LoggingContext) : ENMLoggable {

    // Created on first use by a publish task
    private val executor by lazy { Executors.newSingleThreadScheduledExecutor() }

    init {
        // Resume any two-phase publish requests left in staging
        nodeInfoStorage.nodeInfosFromStaging.forEach { entry ->
            val nodeInfoAndSigned = NodeInfoAndSigned(entry)
            opsLogger.info("Resuming two-phase node info publish request for node info ${nodeInfoAndSigned.nodeInfo}.")
            asynchronouslyGetMappingFromIdentityManagerAndPublish(nodeInfoAndSigned)
        }
    }

    /**
     * Defaults to the two-phase path.
     */
    fun publish(nodeInfoAndSigned: NodeInfoAndSigned) {
        publish(false, nodeInfoAndSigned)
    }

    /**
     * The key is the hash of the raw signed bytes. The checks run in the order published, staging,
     * quarantine, so a hash found in more than one place is handled by the first match.
     */
    fun publish(singlePhase: Boolean, nodeInfoAndSigned: NodeInfoAndSigned) {
        val nodeInfoHash = nodeInfoAndSigned.signed.raw.hash
        val nodeInfo = nodeInfoAndSigned.nodeInfo
        if (singlePhase) {
            nodeInfoStorage.putNodeInfo(nodeInfoAndSigned)
        } else if (previouslyPublished(nodeInfoHash)) {
            nodeInfoStorage.putNodeInfo(nodeInfoAndSigned)
        } else if (inStaging(nodeInfoHash)) {
            opsLogger.warn("The previous node-info publish request for $nodeInfo is still in-flight. " +
                    "Check the logs for any issues during communication with the Identity Manager.")
        } else if (quarantined(nodeInfoHash)) {
            opsLogger.error("The previous node-info publish request for $nodeInfo was quarantined due to an " +
                    "unrecoverable error. Check the previous logs for more information.")
        } else {
            // Staging comes before scheduling, so the entry already exists when the task publishes
            // it. A repeat request for the same hash then takes the in-flight branch, and a new
            // instance's init picks the entry up again.
            nodeInfoStorage.putNodeInfoToStaging(nodeInfoAndSigned)
            asynchronouslyGetMappingFromIdentityManagerAndPublish(nodeInfoAndSigned)
        }
    }

    private fun asynchronouslyGetMappingFromIdentityManagerAndPublish(nodeInfoAndSigned: NodeInfoAndSigned) {
        val nodeInfoHash = nodeInfoAndSigned.signed.raw.hash
        // Runs on the one executor thread with a two-second starting retry period; only the hash
        // is passed to the storage call.
        executor.executeTaskWithBackOff(startRetryPeriod = 2.seconds.toMillis(), taskName = "Get private network mapping", ctx = ctx) {
            opsLogger.info("Publishing node info from staging: ${nodeInfoAndSigned.nodeInfo}")
            nodeInfoStorage.publishNodeInfoFromStaging(nodeInfoHash)
        }
    }

    /**
     * Each check looks up the hash and counts any non-null result as present.
     */
    private fun previouslyPublished(hash: SecureHash): Boolean {
        return nodeInfoStorage.getNodeInfo(hash) != null
    }

    private fun inStaging(hash: SecureHash): Boolean {
        return nodeInfoStorage.getNodeInfoFromStaging(hash) != null
    }

    private fun quarantined(hash: SecureHash): Boolean {
        return nodeInfoStorage.getNodeInfoFromQuarantine(hash) != null
    }
}
