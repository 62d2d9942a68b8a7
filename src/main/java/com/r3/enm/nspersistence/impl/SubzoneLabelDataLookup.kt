/*
 * Fetches the subzone with the id given at construction and returns its label and label colour as
 * a pair; an unknown id throws SubzoneNotFoundException instead of yielding null.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.nspersistence.zoneservice.SubzoneEntity

internal class SubzoneLabelDataLookup(private val subZoneId: Long) : (DatabaseTransaction) -> Pair<String, String> {
    override fun invoke(transaction: DatabaseTransaction): Pair<String, String> {
        return transaction.session.find(SubzoneEntity::class.java, subZoneId)?.let { subzone ->
            Pair(subzone.label, subzone.labelColor)
        } ?: throw SubzoneNotFoundException("Cannot find subzone with $subZoneId")
    }
}
