/*
 * Request that pairs a subzone id with a LabelData value. functionName returns the constant
 * FUNCTION_NAME, so every instance reports the same function string.
 */
package com.r3.enm.admin.api

import com.r3.enm.admin.api.model.LabelData

class UpdateSubzoneLabelDataRequestV1(
        val subZoneId: Long,
        val labelData: LabelData
) : Request {
    override fun functionName(): String {
        return FUNCTION_NAME
    }

    companion object {
        const val FUNCTION_NAME = "v1/ZoneService:UpdateSubzoneLabelData"
    }
}
