package com.r3.enm.nspersistence.doorman

import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509CRL
import javax.persistence.AttributeConverter

/**
 * Stores a certificate revocation list as its DER encoding. Null passes through in both
 * directions.
 */
class X509CRLConverter : AttributeConverter<X509CRL, ByteArray> {
    override fun convertToDatabaseColumn(attribute: X509CRL?): ByteArray? = attribute?.encoded

    override fun convertToEntityAttribute(dbData: ByteArray?): X509CRL? =
            dbData?.let { CertificateFactory.getInstance("X.509").generateCRL(ByteArrayInputStream(it)) as X509CRL }
}
