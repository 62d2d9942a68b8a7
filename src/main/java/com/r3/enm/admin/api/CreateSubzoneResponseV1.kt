/*
 * Returns the new subzone's id and an optional zone token.
 */
package com.r3.enm.admin.api

data class CreateSubzoneResponseV1(val subZoneId: Long, val zoneToken: String?) : Response
