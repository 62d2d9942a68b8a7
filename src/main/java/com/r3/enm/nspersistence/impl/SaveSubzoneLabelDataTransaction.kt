/*
 * Sets the label text and colour on an existing subzone within a transaction. An unknown id throws
 * SubzoneNotFoundException before anything is changed.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.nspersistence.zoneservice.SubzoneEntity

internal class SaveSubzoneLabelDataTransaction(private val subZoneId: Long, private val labelText: String, private val labelColor: String) : (DatabaseTransaction) -> Unit {

    override fun invoke(transaction: DatabaseTransaction) {
        val subzone =
                transaction.session.find(SubzoneEntity::class.java, subZoneId)
                        ?: throw SubzoneNotFoundException("Cannot find subzone with $subZoneId")

        // Both values are non-null here, and unlike the address saves, lastModified is left
        // untouched.
        subzone.label = labelText
        subzone.labelColor = labelColor
        transaction.session.update(subzone)
    }
}
