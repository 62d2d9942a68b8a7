/*
 * Stores or clears the CA SMR plugin host and port on the zone row with id 0, inside a transaction
 * the caller supplies.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.nspersistence.zoneservice.ZoneEntity
import java.net.InetSocketAddress
import java.time.Instant

internal class SaveCaSmrAddressTransaction(private val smrCaAddress: InetSocketAddress?) : (DatabaseTransaction) -> Unit {

    override fun invoke(transaction: (DatabaseTransaction)) {
        // If there is no zone row with id 0, PersistentZoneStorage.defaultZone is copied instead,
        // and merge writes that copy.
        val zone =
                transaction.session.find(ZoneEntity::class.java, 0L)
                        ?: PersistentZoneStorage.defaultZone

        // A null address clears both host and port, and lastModified is set to now.
        transaction.session.merge(
                zone.copy(
                        smrCaPluginHost = smrCaAddress?.hostName,
                        smrCaPluginPort = smrCaAddress?.port,
                        lastModified = Instant.now()
                )
        )
    }
}
