/*
 * Implements the registry with one ConcurrentHashMap for each request kind, so one name can hold
 * both a signing workflow and a revocation workflow. Registering builds a workflow only if the
 * name is free. If the name is already taken, the first workflow stays and the new storages,
 * plugin and context are ignored. Lookups read the maps directly and return null for names that
 * were never registered.
 */
package com.r3.enm.services.identitymanager.workflow

import com.r3.enm.logging.LoggingContext
import com.r3.enm.model.CertificateRevocationRequest
import com.r3.enm.model.CertificateSigningRequest
import com.r3.enm.nspersistence.CertificateRevocationRequestStorage
import com.r3.enm.nspersistence.CertificateSigningRequestStorage
import com.r3.enm.nspersistence.WorkflowStorage
import com.r3.enm.workflow.api.WorkflowPlugin

import java.util.concurrent.ConcurrentHashMap

class InternalWorkflowRegistryFactory : InternalWorkflowRegistry {
    private val internalCsrWorkflowRegistry = ConcurrentHashMap<String, InternalCsrWorkflow>()
    private val internalCrrWorkflowRegistry = ConcurrentHashMap<String, InternalCrrWorkflow>()

    override fun getInternalCsrWorkflow(name: String): InternalCsrWorkflow? {
        return this.internalCsrWorkflowRegistry[name]
    }

    override fun getInternalCrrWorkflow(name: String): InternalCrrWorkflow? {
        return this.internalCrrWorkflowRegistry[name]
    }

    override fun registerInternalCrrWorkflow(name: String, workflowStorage: WorkflowStorage<CertificateRevocationRequest>, crrStorage: CertificateRevocationRequestStorage, plugin: WorkflowPlugin<CertificateRevocationRequest>, ctx: LoggingContext): InternalCrrWorkflow? {
        // computeIfAbsent runs the constructor at most once per name, even when calls run at the
        // same time. For example, registering "a" twice returns the first workflow both times.
        this.internalCrrWorkflowRegistry.computeIfAbsent(name) { InternalCrrWorkflow(workflowStorage, crrStorage, plugin, ctx) }
        return this.internalCrrWorkflowRegistry[name]
    }

    override fun registerInternalCsrWorkflow(name: String, workflowStorage: WorkflowStorage<CertificateSigningRequest>, csrStorage: CertificateSigningRequestStorage, plugin: WorkflowPlugin<CertificateSigningRequest>, ctx: LoggingContext): InternalCsrWorkflow? {
        // Uses the same first-one-wins rule as revocation registration.
        this.internalCsrWorkflowRegistry.computeIfAbsent(name) { InternalCsrWorkflow(workflowStorage, csrStorage, plugin, ctx) }
        return this.internalCsrWorkflowRegistry[name]
    }
}
