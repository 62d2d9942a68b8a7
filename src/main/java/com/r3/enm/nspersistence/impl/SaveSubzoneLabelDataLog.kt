/*
 * Builds a log message naming the label text, colour and subzone id. A null text or colour is
 * rendered as the word null.
 */
package com.r3.enm.nspersistence.impl

private class SaveSubzoneLabelDataLog(private val labelText: String?,
                                      private val labelColor: String?,
                                      private val subZoneId: Long) : () -> String {

    override fun invoke(): String {
        return "Saving label $labelText with $labelColor colour for subzone with id $subZoneId"
    }
}
