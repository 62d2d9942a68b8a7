/*
 * Updates the Network Map address of a single subzone within a transaction. It builds a modified
 * copy of the loaded entity instead of setting fields on it, then merges that copy.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.nspersistence.zoneservice.SubzoneEntity
import java.net.InetSocketAddress
import java.time.Instant

/**
 * Writes the Network Map host and port onto an existing subzone and refreshes lastModified.
 */
internal class SaveSubzoneNetworkMapAddressTransaction(private val subZoneId: Long,
                                                      private val networkMapAddress: InetSocketAddress) : (DatabaseTransaction) -> Any? {

    override fun invoke(transaction: DatabaseTransaction): Any? {

        // A missing subzone id throws SubzoneNotFoundException before any write happens.
        val subzone =
                transaction.session.find(SubzoneEntity::class.java, subZoneId)
                        ?: throw SubzoneNotFoundException("Cannot find subzone with $subZoneId")

        // The copy keeps the loaded subzone's id, so the merge targets the same row.
        val updatedSubzone =
                subzone.copy(networkMapHost = networkMapAddress.hostName,
                        networkMapAdminPort = networkMapAddress.port,
                        lastModified = Instant.now())

        // Returns whatever the session's merge returns for the updated copy.
        return transaction.session.merge(updatedSubzone)
    }
}
