/*
 * Stores and reads workflow records for certificate revocation requests, each one tied to a
 * revocation request row that already holds the same request id. createRequest looks up that row
 * under a write lock, wraps it in a new workflow entity with status NEW and the optional
 * submission token, saves it and writes an audit line, all in one database transaction. getRequest
 * finds the workflow entity by request id and turns it into a WorkflowRequest, or returns null.
 * Listing by status, status changes and removal come from the base class, which uses
 * getEntityClass to choose the entity to query.
 */
package com.r3.enm.nspersistence

import com.r3.cordacrossports.CordaPersistence
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.model.CertificateRevocationRequest
import com.r3.enm.nspersistence.doorman.CertificateRevocationRequestEntity
import com.r3.enm.nspersistence.doorman.WorkflowCertificateRevocationRequestEntity
import com.r3.enm.workflow.api.RequestStatus
import com.r3.enm.workflow.api.WorkflowRequest

import javax.persistence.LockModeType

class PersistentCertificateRevocationRequestWorkflowStorage(
        private val database: CordaPersistence,
        override val ctx: LoggingContext
) : PersistentWorkflowStorage<CertificateRevocationRequest>(database), ENMLoggable {

    /**
     * Held once and handed to the base class through getEntityClass, so its queries run against
     * the revocation workflow entity.
     */
    private val entityClass = WorkflowCertificateRevocationRequestEntity::class.java

    override fun getEntityClass(): Class<WorkflowCertificateRevocationRequestEntity> {
        return entityClass
    }

    /**
     * Throws IllegalArgumentException when no revocation request with this id exists, so the
     * request itself must be persisted before its workflow record; a null submissionToken is
     * stored as given.
     */
    override fun createRequest(requestId: String, submissionToken: String?) {
        database.transaction {
            val criteriaBuilder = session.criteriaBuilder
            criteriaBuilder
                    .createQuery(CertificateRevocationRequestEntity::class.java)
                    .let { criteriaQuery ->
                        val root = criteriaQuery.from(CertificateRevocationRequestEntity::class.java)
                        // requestId is the entity id; the criteria query takes a write lock on
                        // the revocation request while its workflow row is saved.
                        criteriaQuery.where(criteriaBuilder.equal(root.get<String>(CertificateRevocationRequestEntity::requestId.name), requestId))
                    }
                    .let { query -> session.createQuery(query).setLockMode(LockModeType.PESSIMISTIC_WRITE) }
                    .setMaxResults(1)
                    .uniqueResult()
                    .let { it ?: throw IllegalArgumentException("Cannot retrieve the certificate revocation request entity for request id: $requestId") }
                    .let { certificateRevocationRequestEntity ->
                        WorkflowCertificateRevocationRequestEntity(requestId, RequestStatus.NEW, certificateRevocationRequestEntity, submissionToken)
                    }
                    .apply { session.save(this) }
                    .also {
                        // Only the request id goes into the audit line, not the whole entity.
                        auditLogger.info("New workflow certificate revocation request entity persisted: $requestId")
                    }
        }
    }

    /**
     * Returns null when no workflow row matches, for example for an id that createRequest never
     * saw or that removeRequest has deleted.
     */
    override fun getRequest(requestId: String): WorkflowRequest<CertificateRevocationRequest>? {
        return database.transaction {
            val criteriaBuilder = session.criteriaBuilder
            criteriaBuilder
                    .createQuery(WorkflowCertificateRevocationRequestEntity::class.java)
                    .let { criteriaQuery ->
                        val root = criteriaQuery.from(WorkflowCertificateRevocationRequestEntity::class.java)
                        // Together with setMaxResults(1) below, uniqueResult yields at most one
                        // entity, and the pessimistic write lock is requested for the row it
                        // reads.
                        criteriaQuery.where(criteriaBuilder.equal(root.get<String>(WorkflowCertificateRevocationRequestEntity::requestId.name), requestId))
                    }
                    .let { query -> session.createQuery(query).setLockMode(LockModeType.PESSIMISTIC_WRITE) }
                    .setMaxResults(1)
                    .uniqueResult()
                    ?.toWorkflowRequest()
        }
    }
}
