package com.r3.enm.nspersistence.doorman

import org.bouncycastle.pkcs.PKCS10CertificationRequest
import java.util.Base64
import javax.persistence.AttributeConverter

/**
 * Stores a certificate signing request as its DER encoding in base64. Null passes through in both
 * directions.
 */
class PKCS10CertificationRequestConverter : AttributeConverter<PKCS10CertificationRequest, String> {
    override fun convertToDatabaseColumn(attribute: PKCS10CertificationRequest?): String? =
            attribute?.let { Base64.getEncoder().encodeToString(it.encoded) }

    override fun convertToEntityAttribute(dbData: String?): PKCS10CertificationRequest? =
            dbData?.let { PKCS10CertificationRequest(Base64.getDecoder().decode(it)) }
}
