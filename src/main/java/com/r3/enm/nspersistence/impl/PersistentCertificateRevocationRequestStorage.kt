/*
 * Stores certificate revocation requests and moves them through approval and signing. saveRequest
 * checks the reason, finds the valid certificate that the submission names, and either returns the
 * id of a request for that certificate still in the workflow or saves a new one. The two setters
 * then lock the request row and write their times, and the signing setter also marks the
 * certificate REVOKED. Each method opens its own transaction, and both setters run through
 * RetryingStorageExecutor.runWithRetry.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.CordaPersistence
import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.model.CertificateRevocationRequest
import com.r3.enm.model.CertificateRevocationRequestSubmission
import com.r3.enm.model.CertificateStatus
import com.r3.enm.nsdefaults.SUPPORTED_REVOCATION_REASONS
import com.r3.enm.nspersistence.CertificateRevocationRequestStorage
import com.r3.enm.nspersistence.doorman.CertificateDataEntity
import com.r3.enm.nspersistence.doorman.CertificateRevocationRequestEntity
import com.r3.enm.nspersistence.findRequest
import com.r3.enm.nspersistence.findRequests
import java.time.Instant
import javax.persistence.LockModeType
import net.corda.core.crypto.SecureHash
import net.corda.nodeapi.internal.persistence.TransactionIsolationLevel

class PersistentCertificateRevocationRequestStorage(private val database: CordaPersistence, ctx_: LoggingContext) : CertificateRevocationRequestStorage, ENMLoggable {
    /**
     * Log lines from this class are tagged under the "CRR Storage" sub-context.
     */
    override val ctx: LoggingContext = ctx_.subContext("CRR Storage")

    override fun saveRequest(request: CertificateRevocationRequestSubmission): String {
        // The reason is checked before any transaction opens, so an unsupported reason throws
        // InvalidRevocationReasonException without touching the database.
        if (request.reason !in SUPPORTED_REVOCATION_REASONS) {
            throw InvalidRevocationReasonException("Revocation reason ${request.reason} is not supported, use one of: ${SUPPORTED_REVOCATION_REASONS.joinToString()}")
        }
        // The certificate lookup, the search for a pending request and the save run in one
        // SERIALIZABLE transaction, so all three see one consistent state of the tables.
        return database.transaction(TransactionIsolationLevel.SERIALIZABLE) {
            val certificateData = findValidCertificate(request)
            // A request for the same certificate that is still in the workflow is returned again.
            // Rejected requests leave the workflow, and done ones have revoked their certificate.
            val pending = session.createQuery(
                    "select w.request from WorkflowCertificateRevocationRequestEntity w where w.request.certificateData = :certificateData",
                    CertificateRevocationRequestEntity::class.java)
                    .setParameter("certificateData", certificateData)
                    .setMaxResults(1)
                    .uniqueResult()
            // A second submission for the same certificate gets the existing id back, and its own
            // reason and reporter are dropped.
            if (pending != null) {
                opsLogger.info("Certificate revocation request already pending: requestId=${pending.requestId}")
                pending.requestId
            } else {
                // The id is a random SHA-256 hash in string form. receivedAt defaults to
                // modifiedAt, so both get the same instant, and approvedAt and signedAt start
                // null.
                val crr = CertificateRevocationRequestEntity(
                        requestId = SecureHash.randomSHA256().toString(),
                        certificateData = certificateData,
                        reason = request.reason,
                        reporter = request.reporter,
                        modifiedAt = Instant.now()
                )
                opsLogger.info("Saving certificate revocation request: requestId=${crr.requestId}, serialNumber=${certificateData.certificateSerialNumber}")
                // session.save returns the generated identifier, which for this entity is the
                // requestId string, hence the cast.
                session.save(crr) as String
            }
        }
    }

    /**
     * Returns null when no row has this id.
     */
    override fun getRequest(requestId: String): CertificateRevocationRequest? {
        return database.transaction {
            session.find(CertificateRevocationRequestEntity::class.java, requestId)?.toRequest()
        }
    }

    override val requests: List<CertificateRevocationRequest>?
        get() = database.transaction {
            // Loads every request in any state, with no filter or paging.
            session.createQuery("from CertificateRevocationRequestEntity", CertificateRevocationRequestEntity::class.java)
                    .resultList
                    .map { it.toRequest() }
        }

    override fun setRequestApprovedTimestamp(requestId: String, timestamp: Instant) {
        RetryingStorageExecutor.runWithRetry("Set CRR approved timestamp", ctx) {
            database.transaction {
                // The row is locked before the copy is merged. merge writes the state of the copy
                // onto the managed row, and a copy is needed because the entity's fields are val.
                val crr = findForUpdate(requestId)
                session.merge(crr.copy(approvedAt = timestamp, modifiedAt = timestamp))
            }
        }
    }

    override fun setRequestSignedTimestamp(requestId: String, timestamp: Instant) {
        RetryingStorageExecutor.runWithRetry("Set CRR signed timestamp", ctx) {
            database.transaction {
                val crr = findForUpdate(requestId)
                // The certificate turns REVOKED in the same transaction that sets signedAt, so the
                // request is only marked signed together with the revocation of its certificate.
                session.merge(crr.certificateData.copy(certificateStatus = CertificateStatus.REVOKED))
                session.merge(crr.copy(signedAt = timestamp, modifiedAt = timestamp))
                auditLogger.info("Certificate revoked: serialNumber=${crr.certificateData.certificateSerialNumber}, requestId=$requestId")
            }
        }
    }

    /**
     * Loads the row with PESSIMISTIC_WRITE, so it stays locked until the transaction ends. An
     * unknown id throws IllegalArgumentException.
     */
    private fun DatabaseTransaction.findForUpdate(requestId: String): CertificateRevocationRequestEntity =
            session.find(CertificateRevocationRequestEntity::class.java, requestId, LockModeType.PESSIMISTIC_WRITE)
                    ?: throw IllegalArgumentException("Cannot retrieve certificate revocation request: requestId=$requestId")

    /**
     * The valid certificate named by the serial number, else the signing request id, else the
     * legal name of the submission.
     */
    private fun DatabaseTransaction.findValidCertificate(request: CertificateRevocationRequestSubmission): CertificateDataEntity {
        val serialNumber = request.certificateSerialNumber
        val csrRequestId = request.csrRequestId
        val legalName = request.legalName
        // Only the first non-null of the three fields is used. A submission that gives serial
        // number 42 and also a legal name looks up serial number 42 alone and ignores the name.
        val (certificates, description) = when {
            serialNumber != null -> session.createQuery("from CertificateDataEntity d where d.certificateSerialNumber = :serialNumber", CertificateDataEntity::class.java)
                    .setParameter("serialNumber", serialNumber.toString())
                    .resultList to "serial number $serialNumber"
            // findRequest yields at most one signing request, so this list holds zero or one
            // certificate.
            csrRequestId != null -> listOfNotNull(findRequest(this, csrRequestId)?.certificateData) to "certificate signing request $csrRequestId"
            // A legal name may have several signing requests, so the certificates of all of them
            // are collected.
            legalName != null -> findRequests(this, legalName).orEmpty().mapNotNull { it.certificateData } to "legal name $legalName"
            else -> throw IllegalArgumentException("A certificate revocation request must name a serial number, a certificate signing request id or a legal name")
        }
        // The first VALID certificate in the order the query returns is taken and revoked ones are
        // skipped, so a name whose certificates are all revoked throws
        // CertificateNotFoundException.
        return certificates.firstOrNull { it.certificateStatus == CertificateStatus.VALID }
                ?: throw CertificateNotFoundException("No valid certificate found for $description")
    }
}
