/*
 * Stores RequestStatus as text in a string column and reads it back; null passes through as null
 * in both directions.
 */
package com.r3.enm.nspersistence

import com.r3.enm.workflow.api.RequestStatus

import javax.persistence.AttributeConverter

class RequestStatusConverter : AttributeConverter<RequestStatus, String> {
    override fun convertToEntityAttribute(dbData: String?): RequestStatus? {
        // valueOf throws IllegalArgumentException for any text that matches no RequestStatus
        // constant.
        return dbData?.let { RequestStatus.valueOf(it) }
    }

    override fun convertToDatabaseColumn(attribute: RequestStatus?): String? {
        return attribute?.toString()
    }
}
