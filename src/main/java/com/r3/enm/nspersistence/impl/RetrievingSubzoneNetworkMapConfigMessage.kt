/*
 * Builds the message on each call, embedding the subzone id captured at construction.
 */
package com.r3.enm.nspersistence.impl

internal class RetrievingSubzoneNetworkMapConfigMessage(private val subZoneId: Long) : () -> String {
    override fun invoke() = "Retrieving Network Map's config for subzone with id $subZoneId"
}
