/*
 * Answers the shell commands by reading the signing and revocation workflows, hands plugin
 * commands to the ApprovalPluginManager, and runs the injected callback on shutdown. The
 * revocation workflow is optional, so both revocation views go through one helper that answers a
 * single explanatory line when it is absent.
 */
package com.r3.enm.services.identitymanager.shell

import com.r3.enm.model.Request
import com.r3.enm.services.identitymanager.ApprovalPluginManager
import com.r3.enm.services.identitymanager.workflow.InternalCrrWorkflow
import com.r3.enm.services.identitymanager.workflow.InternalCsrWorkflow
import com.r3.enm.workflow.api.WorkflowRequest

/**
 * Lists each request as its id and legal name; revocation views say so when no revocation
 * workflow is configured.
 */
class IdentityManagerShellCommandsImpl(
        private val csrWorkflow: InternalCsrWorkflow,
        private val crrWorkflow: InternalCrrWorkflow?,
        private val stopServerCallBack: () -> Unit,
        private val pluginManager: ApprovalPluginManager
) : IdentityManagerShellCommands {
    /**
     * Each request becomes one line of its request id and legal name, separated by a space.
     */
    private fun Collection<WorkflowRequest<out Request>>.describe() = map { "${it.request.requestId} ${it.request.legalName}" }

    /**
     * The lambda picks which collection to read, so both revocation views share one null check. An
     * empty collection gives an empty list, not the message.
     */
    private fun revocation(requests: (InternalCrrWorkflow) -> Collection<WorkflowRequest<out Request>>) =
            crrWorkflow?.let { requests(it).describe() } ?: listOf("No revocation workflow is configured")

    override fun csrsWaitingApproval() = csrWorkflow.newWorkflowRequests.describe()

    override fun approvedCsrs() = csrWorkflow.approvedWorkflowRequests.describe()

    override fun crrsWaitingApproval() = revocation { it.newWorkflowRequests }

    override fun approvedCrrs() = revocation { it.approvedWorkflowRequests }

    override fun approvalPlugins() = pluginManager.getPluginsInfo()

    override fun approvalPlugin(alias: String) = pluginManager.runPlugin(alias)

    override fun shutdown() = stopServerCallBack()
}
