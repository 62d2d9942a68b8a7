/*
 * Records a new deployment status for one configuration within a zone, run inside a caller's
 * database transaction. It checks that the zone exists and that the configuration belongs to it,
 * then sets the status and deployed time and writes the record back. A failed check throws
 * IllegalArgumentException before any change is made.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.model.ConfigurationStatus
import com.r3.enm.nspersistence.zoneservice.ConfigurationDeployment
import com.r3.enm.nspersistence.zoneservice.ConfigurationMetadata

import java.time.Instant

internal class ConfigurationDeploymentStatusUpdate(
        private val zoneToken: String,
        private val configId: Long,
        private val status: ConfigurationStatus
) : (DatabaseTransaction) -> Unit {
    override fun invoke(transaction: DatabaseTransaction) {
        require(transaction.session.find(ConfigurationMetadata::class.java, zoneToken) != null) {
            "Invalid zone token"
        }

        val deployment = requireNotNull(transaction.session.find(ConfigurationDeployment::class.java, this.configId)) { "Invalid configuration ID" }
        require(deployment.zone_token == zoneToken) {
            "Zone and configuration ID mismatch"
        }

        deployment.status = status
        // The deployed time is overwritten on every status change.
        deployment.deployed = Instant.now()

        transaction.session.update(deployment)
    }
}
