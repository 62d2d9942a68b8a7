/*
 * Stores and reads workflow records for certificate signing requests, each linked to an existing
 * signing request row with the same id. Both createRequest and getRequest look up rows by primary
 * key with session.find inside a database transaction; creation adds a workflow entity with status
 * NEW and logs it to the audit log.
 */
package com.r3.enm.nspersistence

import com.r3.cordacrossports.CordaPersistence
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.model.CertificateSigningRequest
import com.r3.enm.nspersistence.doorman.CertificateSigningRequestEntity
import com.r3.enm.nspersistence.doorman.WorkflowCertificateSigningRequestEntity
import com.r3.enm.workflow.api.RequestStatus
import com.r3.enm.workflow.api.WorkflowRequest

class PersistentCertificateSigningRequestWorkflowStorage(
        private val database: CordaPersistence,
        ctx_: LoggingContext
) : PersistentWorkflowStorage<CertificateSigningRequest>(database), ENMLoggable {

    /**
     * A sub-context of the given logging context, so debug output from this class is labelled
     * separately.
     */
    override val ctx = ctx_.subContext("CSR Workflow Storage")
    private val entityClass = WorkflowCertificateSigningRequestEntity::class.java

    override fun getEntityClass(): Class<WorkflowCertificateSigningRequestEntity> {
        return entityClass
    }

    /**
     * Throws IllegalArgumentException when the signing request row is missing; the new workflow
     * entity carries the same requestId as that row.
     */
    override fun createRequest(requestId: String, submissionToken: String?) {
        ctx.dev.debug { "Workflow certificate signing request: $requestId" }
        database.transaction {
            session.find(CertificateSigningRequestEntity::class.java, requestId)
                    .let { it ?: throw IllegalArgumentException("Cannot retrieve the certificate signing request entity for request id: $requestId") }
                    .let { certificateSigningRequestEntity ->
                        WorkflowCertificateSigningRequestEntity(requestId = requestId, status = RequestStatus.NEW, request = certificateSigningRequestEntity, submissionToken = submissionToken)
                    }
                    .apply { session.save(this) }
                    .also {
                        // Logs the saved entity itself, so the line shows whatever its toString
                        // prints.
                        auditLogger.info("New workflow certificate signing request entity persisted: $it")
                    }
        }
    }

    /**
     * A plain primary-key lookup with no lock; returns null when no workflow row exists for the
     * id.
     */
    override fun getRequest(requestId: String): WorkflowRequest<CertificateSigningRequest>? {
        return database.transaction {
            val workflowRequestEntity = session.find(WorkflowCertificateSigningRequestEntity::class.java, requestId)
            workflowRequestEntity?.toWorkflowRequest()
        }
    }
}
