package com.r3.enm.nspersistence.doorman

import java.io.ByteArrayInputStream
import java.security.cert.CertPath
import java.security.cert.CertificateFactory
import javax.persistence.AttributeConverter

/**
 * Stores an X.509 certificate path in its default encoding (PkiPath). Null passes through in both
 * directions.
 */
class CertPathConverter : AttributeConverter<CertPath, ByteArray> {
    override fun convertToDatabaseColumn(attribute: CertPath?): ByteArray? = attribute?.encoded

    override fun convertToEntityAttribute(dbData: ByteArray?): CertPath? =
            dbData?.let { CertificateFactory.getInstance("X.509").generateCertPath(ByteArrayInputStream(it)) }
}
