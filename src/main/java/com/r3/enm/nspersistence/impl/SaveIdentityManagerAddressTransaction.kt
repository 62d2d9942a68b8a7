/*
 * Writes the Identity Manager host and admin port onto the zone row with id 0 and returns whatever
 * the session's merge returns.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.nspersistence.zoneservice.ZoneEntity
import java.net.InetSocketAddress
import java.time.Instant

internal class SaveIdentityManagerAddressTransaction(private val identityManagerAddress: InetSocketAddress) : (DatabaseTransaction) -> Any? {

    override fun invoke(transaction: (DatabaseTransaction)): Any? {

        // If there is no saved row, the copy starts from PersistentZoneStorage.defaultZone.
        val zone =
                transaction.session.find(ZoneEntity::class.java, 0L)
                        ?: PersistentZoneStorage.defaultZone

        // zoneId is set to 0 so that the merged entity has the same id the lookup above uses.
        // lastModified is refreshed to now.
        return transaction.session.merge(
                zone.copy(
                        zoneId = 0L,
                        identityManagerHost = identityManagerAddress.hostName,
                        identityManagerAdminPort = identityManagerAddress.port,
                        lastModified = Instant.now()
                )
        )
    }
}
