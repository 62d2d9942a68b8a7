package com.r3.enm.nspersistence.doorman

import net.corda.core.identity.CordaX500Name
import javax.persistence.AttributeConverter

/**
 * Stores a legal name in its string form. Null passes through in both directions.
 */
class CordaX500NameConverter : AttributeConverter<CordaX500Name, String> {
    override fun convertToDatabaseColumn(attribute: CordaX500Name?): String? = attribute?.toString()

    override fun convertToEntityAttribute(dbData: String?): CordaX500Name? = dbData?.let { CordaX500Name.parse(it) }
}
