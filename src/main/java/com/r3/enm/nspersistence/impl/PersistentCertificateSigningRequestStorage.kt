/*
 * Stores certificate signing requests and the certificates issued for them in a database through
 * CordaPersistence. Writes run inside RetryingStorageExecutor.runWithRetry, while reads open a
 * plain transaction and turn each entity into a CertificateSigningRequest with toRequest. The
 * expected flow starts with saveRequest, which returns a request id. setRequestApprovedTimestamp
 * and putCertificatePath then look that row up by id under a pessimistic write lock.
 * putCertificatePath refuses a request that already has certificate data, so each request gets at
 * most one certificate record here. Lookups of valid certificate paths keep only requests whose
 * certificate data has status VALID.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.CordaPersistence
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.ILoggingContextWrapper
import com.r3.enm.logging.LoggingContext
import com.r3.enm.model.CertificateSigningRequest
import com.r3.enm.model.CertificateStatus
import com.r3.enm.model.CsrRequestType
import com.r3.enm.nspersistence.CertificateSigningRequestStorage
import com.r3.enm.nspersistence.doorman.CertificateDataEntity
import com.r3.enm.nspersistence.doorman.CertificateSigningRequestEntity
import com.r3.enm.nspersistence.findRequest
import com.r3.enm.nspersistence.findRequests
import java.security.PublicKey
import java.security.cert.CertPath
import java.time.Instant
import javax.persistence.LockModeType
import javax.security.auth.x500.X500Principal
import net.corda.core.crypto.Crypto
import net.corda.core.crypto.SecureHash
import net.corda.core.identity.CordaX500Name
import net.corda.core.internal.hash
import net.corda.nodeapi.internal.crypto.x509Certificates
import net.corda.nodeapi.internal.persistence.TransactionIsolationLevel
import org.bouncycastle.pkcs.PKCS10CertificationRequest

class PersistentCertificateSigningRequestStorage(private val database: CordaPersistence, ctx_: LoggingContext) : CertificateSigningRequestStorage, ENMLoggable {
    /**
     * Log lines from this storage carry a "CSR Storage" sub-context under the supplied context.
     */
    override val ctx: LoggingContext = ctx_.subContext("CSR Storage")

    /**
     * Attaches an issued path to an existing request. It throws IllegalArgumentException when the
     * id matches no row or when the row already has certificate data.
     */
    override fun putCertificatePath(requestId: String, certPath: CertPath, signedBy: String) {
        opsLogger.info("Saving certificate path: requestId=$requestId")

        RetryingStorageExecutor.runWithRetry("Save CSR Certificate Path", ctx) {
            database.transaction(TransactionIsolationLevel.SERIALIZABLE) {

                val cb = session.criteriaBuilder
                val criteria = cb.createQuery(CertificateSigningRequestEntity::class.java)
                val root = criteria.from(CertificateSigningRequestEntity::class.java)
                val predicate = arrayOf(cb.equal(root.get<String>(CertificateSigningRequestEntity::requestId.name), requestId))

                // The write lock makes a concurrent writer for the same request wait until this
                // transaction ends, and SERIALIZABLE isolation guards the already-has-data check
                // below.
                val csrQuery = session.createQuery(criteria.where(*predicate))
                        .setLockMode(LockModeType.PESSIMISTIC_WRITE)

                // Capping the query at one row lets uniqueResult return that row or null, and null
                // becomes the exception below.
                val csr = csrQuery.setMaxResults(1).uniqueResult()
                        ?: throw IllegalArgumentException("Cannot retrieve certificate signing request: requestId=$requestId")

                csr.certificateData?.let { throw IllegalArgumentException("Certificate signing request with has certificate data already associated with it: requestId=$requestId") }

                val now = Instant.now()
                // The entity is replaced by a merged copy rather than edited in place; the copy
                // records the signer too. updatedAt and signedAt read the clock separately, so
                // they can differ slightly.
                val updated = csr.copy(updatedAt = now, signedAt = Instant.now(), signedBy = signedBy)
                session.merge(updated)
                // The certificate record points at the merged copy and starts as VALID. Its serial
                // number comes from the first certificate in the path, and an empty path makes
                // first() throw NoSuchElementException.
                val certData = CertificateDataEntity(
                        certificateStatus = CertificateStatus.VALID,
                        certPath = certPath,
                        certificateSigningRequest = updated,
                        certificateSerialNumber = certPath.x509Certificates.first().serialNumber.toString()
                )
                session.persist(certData)
                opsLogger.debug { "Saved certificate data: requestId=$requestId" }
            }
        }
    }

    /**
     * Returns the new request id. The id is a random SHA-256 value and is not derived from the
     * CSR, so submitting the same CSR twice creates two separate rows.
     */
    override fun saveRequest(request: PKCS10CertificationRequest, submissionToken: String?, type: CsrRequestType): String {
        return RetryingStorageExecutor.runWithRetry("Save CSR Request", ctx) {
            database.transaction(TransactionIsolationLevel.SERIALIZABLE) {

                // The legal name is rebuilt from the DER-encoded subject, so a subject that
                // CordaX500Name.build rejects fails the whole save.
                val legalName = CordaX500Name.build(X500Principal(request.subject.encoded))
                val rand = SecureHash.randomSHA256().toString()

                // The stored key hash is what getRequests(publicKeyHash) and
                // getValidCertificatePath(publicKey) match against, since both hash the key with
                // the same hash extension.
                val key = Crypto.toSupportedPublicKey(request.subjectPublicKeyInfo)

                val csr = CertificateSigningRequestEntity(
                        requestId = rand,
                        legalName = legalName,
                        publicKeyHash = key.hash,
                        doormanSignature = CertificateSigningRequestStorage.DOORMAN_SIGNATURE,
                        base64EncodedCsr = request,
                        submissionToken = submissionToken,
                        updatedAt = Instant.now(),
                        approvedTimestamp = null,
                        signedAt = null,
                        csrRequestType = type
                )
                opsLogger.debug { "Created Certificate Signing Request: requestId=${csr.requestId}, legalName=$legalName" }
                // Hibernate's save returns the generated identifier as Serializable, which here is
                // the requestId string.
                session.save(csr) as String
            }
        }
    }

    /**
     * Returns null when findRequest finds no row for the id.
     */
    override fun getRequest(requestId: String): CertificateSigningRequest? {
        return database.transaction {
            val request = findRequest(this, requestId)
            request?.toRequest()
        }
    }

    /**
     * A null list from findRequests is passed on as null rather than as an empty list.
     */
    override fun getRequests(publicKeyHash: SecureHash): List<CertificateSigningRequest>? {
        return database.transaction {
            findRequests(this, publicKeyHash)?.map { it.toRequest() }
        }
    }

    override fun getRequests(legalName: CordaX500Name): List<CertificateSigningRequest>? {
        return database.transaction {
            findRequests(this, legalName)?.map { it.toRequest() }
        }
    }

    /**
     * Loads every request row with no filter or paging.
     */
    override fun getRequests(): List<CertificateSigningRequest>? {
        return database.transaction {
            val cb = session.criteriaBuilder
            val cr = cb.createQuery(CertificateSigningRequestEntity::class.java)
            val root = cr.from(CertificateSigningRequestEntity::class.java)
            cr.select(root)
            val query = session.createQuery(cr);
            query.resultList?.map { it.toRequest() }
        }
    }

    /**
     * Every row with the legal name is loaded under a write lock and then filtered in memory. For
     * example, two rows for the name with serial "42", one VALID and one with another status, give
     * one result. No match gives an empty list.
     */
    override fun getValidRequests(legalName: CordaX500Name, serialNumber: String): List<CertificateSigningRequest> {
        return database.transaction {
            val cb = session.criteriaBuilder
            val criteria = cb.createQuery(CertificateSigningRequestEntity::class.java)
            val root = criteria.from(CertificateSigningRequestEntity::class.java)
            val predicate = arrayOf(cb.equal(root.get<String>(CertificateSigningRequestEntity::legalName.name), legalName))

            val query = session.createQuery(criteria.where(*predicate))
                    .setLockMode(LockModeType.PESSIMISTIC_WRITE)
            query.resultList?.filter {

                val certificateData = it.certificateData

                certificateData != null
                        && certificateData.certificateSerialNumber == serialNumber
                        && certificateData.certificateStatus == CertificateStatus.VALID
            }?.map {
                it.toRequest()
            } ?: emptyList()
        }
    }

    /**
     * Returns the first VALID path in whatever order findRequests yields rows, because no ordering
     * is applied here. It returns null when there is no such row.
     */
    override fun getValidCertificatePath(publicKey: PublicKey): CertPath? {
        return database.transaction {
            val csrs = findRequests(this, publicKey.hash)

            csrs?.filter {
                it.certificateData?.certificateStatus == CertificateStatus.VALID
            }?.mapNotNull {
                it.certificateData?.certPath
            }?.firstOrNull()
        }
    }

    /**
     * Same selection as the public-key variant, but the candidate rows are found by legal name.
     */
    override fun getValidCertificatePath(legalName: CordaX500Name): CertPath? {
        return database.transaction {
            val csrs = findRequests(this, legalName)

            csrs?.filter {
                it.certificateData?.certificateStatus == CertificateStatus.VALID
            }?.mapNotNull {
                it.certificateData?.certPath
            }?.firstOrNull()
        }
    }

    /**
     * Unlike the other writes, this uses the default isolation level. It overwrites any earlier
     * approval time and leaves updatedAt unchanged.
     */
    override fun setRequestApprovedTimestamp(requestId: String, timestamp: Instant) {
        RetryingStorageExecutor.runWithRetry("Set CSR approved timestamp", ctx) {
            database.transaction {
                val builder = session.criteriaBuilder
                val criteriaQuery = builder.createQuery(CertificateSigningRequestEntity::class.java)

                val root = criteriaQuery.from(CertificateSigningRequestEntity::class.java)
                val predicate = arrayOf(builder.equal(root.get<String>(CertificateSigningRequestEntity::requestId.name), requestId))

                val query = session.createQuery(criteriaQuery.where(*predicate))
                    .setLockMode(LockModeType.PESSIMISTIC_WRITE)

                val entity = query.setMaxResults(1).uniqueResult()
                    ?: throw IllegalArgumentException("Cannot retrieve certificate signing request: requestId=$requestId")

                // The entity is replaced by a merged copy, in the same way that putCertificatePath
                // updates its row.
                val updated = entity.copy(approvedTimestamp = timestamp)
                session.merge(updated)
            }
        }
    }
}
