/*
 * Builds the message on each call, embedding the subzone id captured at construction.
 */
package com.r3.enm.nspersistence.impl

internal class RetrievingSubzoneNetworkMapAddressMessage(private val subZoneId: Long) : () -> String {
    override fun invoke() = "Retrieving network map address for subzone with id $subZoneId"
}
