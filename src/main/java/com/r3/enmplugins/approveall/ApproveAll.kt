/*
 * Approves each request as soon as its ticket is created and keeps every status in a concurrent
 * map keyed by request id. markAsDone then moves the status to DONE, and getRequest reports the
 * status it currently holds.
 */
package com.r3.enmplugins.approveall

import com.r3.enm.model.Request
import com.r3.enm.workflow.api.RequestStatus
import com.r3.enm.workflow.api.WorkflowPlugin
import com.r3.enm.workflow.api.WorkflowPluginRequest
import com.r3.enm.workflow.api.plugins.PluginLogger
import java.util.concurrent.ConcurrentHashMap

/**
 * Approves every request it is given; a request is done once marked so.
 */
class ApproveAll<R : Request>(private val logger: PluginLogger) : WorkflowPlugin<R> {
    /**
     * Holds only the statuses, not the requests themselves, and no entry is ever removed.
     */
    private val tickets = ConcurrentHashMap<String, RequestStatus>()

    override val alias: String get() = "ApproveAll"

    override fun createTicket(request: R) {
        // putIfAbsent returns null only for the first ticket of an id. A repeated createTicket
        // therefore neither logs again nor turns a DONE status back into APPROVED.
        if (tickets.putIfAbsent(request.requestId, RequestStatus.APPROVED) == null) {
            logger.info("Approved request ${request.requestId} for ${request.legalName}")
        }
    }

    override fun markAsDone(request: R) {
        // This is an unconditional put, so an id that never got a ticket still gets a DONE entry.
        tickets[request.requestId] = RequestStatus.DONE
    }

    /**
     * Returns null for ids that have no ticket.
     */
    override fun getRequest(requestId: String): WorkflowPluginRequest? =
            tickets[requestId]?.let { WorkflowPluginRequest(requestId, it, alias) }
}
