/*
 * Holds the request-workflow operations shared by the signing and revocation storages, each of
 * which names its entity type through getEntityClass. Every operation runs in its own database
 * transaction and reads or writes only that entity type.
 */
package com.r3.enm.nspersistence

import com.r3.cordacrossports.CordaPersistence
import com.r3.enm.model.Request
import com.r3.enm.nspersistence.doorman.WorkflowCertificateSigningRequestEntity
import com.r3.enm.nspersistence.doorman.WorkflowRequestEntity
import com.r3.enm.workflow.api.RequestStatus
import com.r3.enm.workflow.api.WorkflowRequest

abstract class PersistentWorkflowStorage<R : Request>(
        private val database: CordaPersistence
) : WorkflowStorage<R> {

    /**
     * Every query in this class is built from the class returned here.
     */
    abstract fun getEntityClass(): Class<out WorkflowRequestEntity<R>?>

    /**
     * The unchecked cast is needed because getEntityClass is out-projected, so results arrive
     * typed loosely.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getRequestsByStatus(status: RequestStatus): Set<WorkflowRequest<R>> {
        return database.transaction {
            val criteriaBuilder = session.criteriaBuilder
            criteriaBuilder
                    .createQuery(getEntityClass())
                    .let { criteriaQuery ->
                        val root = criteriaQuery.from(getEntityClass())
                        // The status column name comes from the signing workflow entity, so every
                        // entity type used here needs a status attribute with that same name;
                        // returns an empty set when nothing matches.
                        criteriaQuery.where(criteriaBuilder.equal(root.get<RequestStatus>(WorkflowCertificateSigningRequestEntity::status.name), status))
                    }
                    .let { query -> session.createQuery(query) }
                    .resultList
                    .map { (it as WorkflowRequestEntity<R>).toWorkflowRequest() }
                    .toSet()
        }
    }

    /**
     * copyWithStatus builds a changed copy and merge writes it over the row with the same id; an
     * unknown id is silently ignored.
     */
    override fun changeRequestStatus(requestId: String, status: RequestStatus) {
        database.transaction {
            val workflowRequestEntity = session.find(getEntityClass(), requestId)
                    .let { requestEntity ->
                        requestEntity?.copyWithStatus(status)
                    }
            if (workflowRequestEntity != null) {
                session.merge(workflowRequestEntity)
            }
        }
    }

    /**
     * Deleting an id with no workflow row does nothing and raises no error.
     */
    override fun removeRequest(requestId: String) {
        database.transaction {
            session.find(getEntityClass(), requestId)
                    .let { workflowRequestEntity ->
                        if (workflowRequestEntity != null) session.delete(workflowRequestEntity);
                    }
        }
    }
}
