/*
 * Replaces the network parameters of an existing subzone inside a transaction, or clears them when
 * null is passed. An unknown subzone id throws SubzoneNotFoundException.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.nspersistence.zoneservice.NetworkParametersConfigEntity
import com.r3.enm.nspersistence.zoneservice.SubzoneEntity

internal class SaveSubzoneNetworkParametersTransaction(private val subZoneId: Long, private val networkParameters: NetworkParametersConfigEntity?) : (DatabaseTransaction) -> Unit {

    override fun invoke(transaction: DatabaseTransaction) {
        val subzone =
                transaction.session.find(SubzoneEntity::class.java, subZoneId)
                        ?: throw SubzoneNotFoundException("Cannot find subzone with $subZoneId")

        // removeIds is applied to the incoming parameters before they are attached. A null
        // argument skips that step and leaves the field null.
        subzone.networkParameters = networkParameters?.removeIds()
        transaction.session.update(subzone)
    }
}
