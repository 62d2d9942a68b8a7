package com.r3.enm.admin.api

/**
 * Asks the Zone for every subzone.
 */
class GetAllSubzonesRequestV1() : Request {
    companion object {
        const val FUNCTION_NAME = "v1/ZoneService:GetAllSubzones"
    }

    override fun functionName(): String {
        return FUNCTION_NAME
    }
}
