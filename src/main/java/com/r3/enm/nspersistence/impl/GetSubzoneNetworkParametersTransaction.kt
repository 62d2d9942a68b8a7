/*
 * Loads a subzone by id within the caller's database transaction and returns its network
 * parameters. An unknown subzone id throws SubzoneNotFoundException rather than returning null.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.nspersistence.zoneservice.NetworkParametersConfigEntity
import com.r3.enm.nspersistence.zoneservice.SubzoneEntity

internal class GetSubzoneNetworkParametersTransaction(private val subZoneId: Long) : (DatabaseTransaction) -> NetworkParametersConfigEntity? {

    override fun invoke(transaction: DatabaseTransaction): NetworkParametersConfigEntity? {
        val subzone =
                transaction.session.find(SubzoneEntity::class.java, subZoneId)
                        ?: throw SubzoneNotFoundException("Cannot find subzone with $subZoneId")

        // A null result means the subzone exists but has no network parameters set.
        return subzone.networkParameters
    }
}
