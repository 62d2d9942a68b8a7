package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.CordaPersistence
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.CertificateRevocationListStorage
import com.r3.enm.nspersistence.doorman.CertificateRevocationListEntity
import java.security.cert.X509CRL
import java.time.Instant

/**
 * Every saved list is kept; an issuer's current list is the one saved last. A null issuer, or the
 * name of [crlIssuer] in any case, stands for [crlIssuer], the Identity Manager's own issuer.
 */
class PersistentCertificateRevocationListStorage(
        private val database: CordaPersistence,
        private val crlIssuer: String,
        ctx_: LoggingContext
) : CertificateRevocationListStorage, ENMLoggable {
    /**
     * Log lines from this class are tagged under the "CRL Storage" sub-context.
     */
    override val ctx: LoggingContext = ctx_.subContext("CRL Storage")

    override fun getCertificateRevocationList(issuer: String?): X509CRL? {
        return database.transaction {
            session.createQuery("from CertificateRevocationListEntity c where c.issuer = :issuer order by c.id desc", CertificateRevocationListEntity::class.java)
                    .setParameter("issuer", ownOr(issuer))
                    .setMaxResults(1)
                    .uniqueResult()
                    ?.crl
        }
    }

    override fun saveCertificateRevocationList(crl: X509CRL, issuer: String?, signedBy: String, verificationDate: Instant) {
        val crlIssuerName = ownOr(issuer)
        opsLogger.info("Saving certificate revocation list: issuer=$crlIssuerName, signedBy=$signedBy, verificationDate=$verificationDate")
        RetryingStorageExecutor.runWithRetry("Save CRL", ctx) {
            database.transaction {
                session.save(CertificateRevocationListEntity(issuer = crlIssuerName, crl = crl, signedBy = signedBy, verificationDate = verificationDate))
            }
        }
    }

    private fun ownOr(issuer: String?) = if (issuer == null || issuer.equals(crlIssuer, ignoreCase = true)) crlIssuer else issuer
}
