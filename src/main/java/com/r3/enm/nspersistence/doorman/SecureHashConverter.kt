package com.r3.enm.nspersistence.doorman

import net.corda.core.crypto.SecureHash
import javax.persistence.AttributeConverter

/**
 * Stores a hash as its 64 hex characters. Null passes through in both directions.
 */
class SecureHashConverter : AttributeConverter<SecureHash, String> {
    override fun convertToDatabaseColumn(attribute: SecureHash?): String? = attribute?.toString()

    override fun convertToEntityAttribute(dbData: String?): SecureHash? = dbData?.let { SecureHash.parse(it) }
}
