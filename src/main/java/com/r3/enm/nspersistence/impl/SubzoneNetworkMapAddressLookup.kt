/*
 * Fetches the subzone with the id given at construction and returns a socket address for its
 * network map host and admin port.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.nspersistence.zoneservice.SubzoneEntity

import java.net.InetSocketAddress

internal class SubzoneNetworkMapAddressLookup(private val subZoneId: Long) : (DatabaseTransaction) -> InetSocketAddress {
    override fun invoke(transaction: DatabaseTransaction): InetSocketAddress {
            // An unknown id throws SubzoneNotFoundException; this function never returns null.
            return transaction.session.find(SubzoneEntity::class.java, subZoneId)?.let { subzone ->
                InetSocketAddress(subzone.networkMapHost, subzone.networkMapAdminPort)
            } ?: throw SubzoneNotFoundException("Cannot find subzone with $subZoneId")
    }
}
