package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.nspersistence.zoneservice.ZoneEntity
import java.net.InetSocketAddress

/**
 * Writes the Signer host and port onto the zone row with id 0.
 */
internal class SaveSignerAddressTransaction(private val signerAddress: InetSocketAddress) : (DatabaseTransaction) -> Any? {

    override fun invoke(transaction: (DatabaseTransaction)): Any? {
        val savedZone = transaction.session.find(ZoneEntity::class.java, 0L)

        // When there is no saved row, a new ZoneEntity with id 0 is created instead of using
        // defaultZone. lastModified is not touched.
        return transaction.session.merge(
                savedZone?.copy(
                        signerHost = signerAddress.hostName,
                        signerAdminPort = signerAddress.port)
                        ?: ZoneEntity(zoneId = 0L, signerHost = signerAddress.hostName, signerAdminPort = signerAddress.port)
        )

    }
}
