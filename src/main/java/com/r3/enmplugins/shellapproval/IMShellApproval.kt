/*
 * Keeps incoming requests in memory with status NEW until a shell operator decides them.
 * createTicket stores each request and its status in two maps keyed by request id.
 * runCommandDriver shows a menu whose actions list the NEW entries and turn one of them into
 * APPROVED or REJECTED. getRequest reads the status map, and the request map only supplies the
 * legal name when a decision replaces a status.
 */
package com.r3.enmplugins.shellapproval

import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.common.shell.MenuOptions
import com.r3.corda.networkmanage.common.shell.ShellCommandHandler
import com.r3.enm.model.CertificateSigningRequestRejectionReason
import com.r3.enm.model.Request
import com.r3.enm.nsshell.ShellRenderer
import com.r3.enm.workflow.api.RejectionData
import com.r3.enm.workflow.api.RequestStatus
import com.r3.enm.workflow.api.WorkflowPlugin
import com.r3.enm.workflow.api.WorkflowPluginRequest
import com.r3.enm.workflow.api.plugins.PluginLogger
import java.util.concurrent.ConcurrentHashMap

/**
 * Requests wait until the operator approves or rejects them from the shell's menu.
 */
class IMShellApproval<R : Request>(
        private val logger: PluginLogger,
        private val pluginAlias: String?,
        private val renderer: Renderer = ShellRenderer
) : WorkflowPlugin<R> {
    /**
     * Shares its renderer with listWaiting.
     */
    private val shell = ShellCommandHandler(renderer)
    private val requests = ConcurrentHashMap<String, R>()
    private val statuses = ConcurrentHashMap<String, WorkflowPluginRequest>()

    /**
     * Uses a fixed name when no alias is given.
     */
    override val alias: String get() = pluginAlias ?: "IMShellApproval"

    override fun createTicket(request: R) {
        // putIfAbsent on both maps stops a repeated ticket from resetting a decision that was
        // already made.
        requests.putIfAbsent(request.requestId, request)
        statuses.putIfAbsent(request.requestId, WorkflowPluginRequest(request.requestId, RequestStatus.NEW, legalName = request.legalName))
    }

    override fun markAsDone(request: R) {
        // computeIfPresent does nothing for unknown ids. copy keeps every field except the status.
        statuses.computeIfPresent(request.requestId) { _, it -> it.copy(status = RequestStatus.DONE) }
    }

    override fun getRequest(requestId: String): WorkflowPluginRequest? = statuses[requestId]

    override fun runCommandDriver() {
        shell.showMenu(MenuOptions("List requests waiting for approval") { listWaiting() }
                .add("Approve a request") { decide(approve = true) }
                .add("Reject a request") { decide(approve = false) })
    }

    /**
     * Only NEW entries count as waiting. Sorting by id keeps the listing in the same order between
     * calls.
     */
    private fun waiting() = statuses.values.filter { it.status == RequestStatus.NEW }.sortedBy { it.requestId }

    private fun listWaiting() {
        val lines = waiting().map { "${it.requestId} ${it.legalName}" }
        // All the waiting lines are printed as one block.
        renderer.printLine(if (lines.isEmpty()) "No requests waiting for approval" else lines.joinToString("\n"))
    }

    private fun decide(approve: Boolean) {
        val ids = waiting().map { it.requestId }.toSet()
        // Returns without asking anything when no request is waiting.
        if (ids.isEmpty()) return
        // The allowed answers are the ids in upper case. The answer is matched back to the stored
        // id ignoring case, so the id is updated with its original casing. A null answer drops the
        // decision and leaves the status unchanged.
        val requestId = shell.getStringInput("Request id: ", ids.map { it.uppercase() }.toSet())?.let { input -> ids.first { it.equals(input, ignoreCase = true) } } ?: return
        val rejection = if (approve) null else {
            val reasons = CertificateSigningRequestRejectionReason.values()
            // The answer must be one of the rejection reason names. A null answer leaves the
            // request waiting.
            val reason = shell.getStringInput("Reason (${reasons.joinToString { it.name }}): ", reasons.map { it.name }.toSet()) ?: return
            // The remark is asked for without a fixed set of allowed answers.
            RejectionData(CertificateSigningRequestRejectionReason.valueOf(reason.uppercase()), shell.getStringInput("Remark: "))
        }
        // Replaces the whole entry. It records the fixed text "shell operator" and the rejection
        // data, which is null for an approval, and takes the legal name from the stored request.
        statuses[requestId] = WorkflowPluginRequest(requestId, if (approve) RequestStatus.APPROVED else RequestStatus.REJECTED,
                "shell operator", rejection, requests[requestId]?.legalName)
        logger.info("Request $requestId ${if (approve) "approved" else "rejected"} from the shell")
    }
}
