/*
 * Declares a registry that keeps internal workflows by name, with separate sets for
 * CertificateSigningRequest and CertificateRevocationRequest work. A caller registers a workflow
 * from its workflow storage, request storage, plugin and logging context, then looks it up by that
 * same name. Lookups return a nullable result.
 */
package com.r3.enm.services.identitymanager.workflow

import com.r3.enm.logging.LoggingContext
import com.r3.enm.model.CertificateRevocationRequest
import com.r3.enm.model.CertificateSigningRequest
import com.r3.enm.nspersistence.CertificateRevocationRequestStorage
import com.r3.enm.nspersistence.CertificateSigningRequestStorage
import com.r3.enm.nspersistence.WorkflowStorage
import com.r3.enm.workflow.api.WorkflowPlugin

interface InternalWorkflowRegistry {
    fun getInternalCsrWorkflow(name: String): InternalCsrWorkflow?

    fun getInternalCrrWorkflow(name: String): InternalCrrWorkflow?

    fun registerInternalCsrWorkflow(name: String, workflowStorage: WorkflowStorage<CertificateSigningRequest>, csrStorage: CertificateSigningRequestStorage, plugin: WorkflowPlugin<CertificateSigningRequest>, ctx: LoggingContext): InternalCsrWorkflow?

    fun registerInternalCrrWorkflow(name: String, workflowStorage: WorkflowStorage<CertificateRevocationRequest>, crrStorage: CertificateRevocationRequestStorage, plugin: WorkflowPlugin<CertificateRevocationRequest>, ctx: LoggingContext): InternalCrrWorkflow?
}
