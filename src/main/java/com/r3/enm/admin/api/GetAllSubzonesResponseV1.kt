package com.r3.enm.admin.api

import com.r3.enm.admin.api.model.Subzone

/**
 * Every subzone of the zone.
 */
data class GetAllSubzonesResponseV1(val subzones: List<Subzone>) : Response
