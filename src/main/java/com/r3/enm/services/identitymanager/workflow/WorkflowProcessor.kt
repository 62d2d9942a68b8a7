package com.r3.enm.services.identitymanager.workflow

import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.model.Request
import com.r3.enm.nsexceptions.EnterpriseNetworkManagerException
import com.r3.enm.nspersistence.WorkflowStorage
import com.r3.enm.workflow.api.RequestStatus
import com.r3.enm.workflow.api.WorkflowPlugin
import com.r3.enm.workflow.api.WorkflowRequest
import com.r3.enmplugins.WorkflowPluginException
import java.io.Closeable
import kotlin.concurrent.schedule
import java.util.Timer

/**
 * Synchronises the requests held in [WorkflowStorage] with an external workflow system through a [WorkflowPlugin].
 * New requests get a ticket in the external system; once the ticket is `APPROVED` the request is marked as approved
 * in storage and [actionOnApprove] is invoked, while rejected requests are removed from storage.
 * Requests that are `DONE` are marked as done in the external system and removed from storage.
 */
abstract class WorkflowProcessor<in T : Request>(workflowStorage: WorkflowStorage<T>,
                                                 private val plugin: WorkflowPlugin<T>,
                                                 ctx_: LoggingContext) : Closeable, ENMLoggable {
    override val ctx: LoggingContext = ctx_.subContext("WorkflowProcessor")
    private val onClose = ArrayList<() -> Unit>()
    /**
     * Stored requests come back as Request and are cast to WorkflowRequest below, so the storage
     * is used with Request as its element type.
     */
    private val workflowStorage = workflowStorage as WorkflowStorage<Request>

    /**
     * Does nothing by default. Runs once the stored status is APPROVED, only from the NEW pass.
     */
    open protected fun actionOnApprove(requestId: String) {}

    override fun close() {
        onClose.forEach { it() }
    }

    /**
     * Starts a timer which periodically calls [synchroniseStatuses]. The timer is cancelled on [close].
     *
     * @param initialDelay delay in ms before the first execution.
     * @param period delay in ms between successive calls of the [synchroniseStatuses] method.
     */
    fun startProcessorDemon(initialDelay: Long, period: Long) {
        devLogger.debug("start demon: initialDelay=$initialDelay, period=$period")
        // The timer thread is not a daemon, so it keeps the JVM alive until close cancels it.
        val processorTimer = Timer()
        processorTimer.schedule(initialDelay, period) {
            // A java.util.Timer thread dies if its task throws, ending every later run, so each
            // failure is caught and logged here.
            try {
                synchroniseStatuses()
            } catch (e: Exception) {
                opsLogger.warn("Error encountered when processing requests.", e)
            }
        }
        // Each call registers its own cancel, so close stops every timer started, in start order.
        onClose.add { processorTimer.cancel() }
    }

    /**
     * Synchronises the requests in [workflowStorage] with the external workflow systems.
     */
    fun synchroniseStatuses() {

        devLogger.debug("synchronising statuses")

        // Create the tickets in the external system and check if they have been approved
        val newRequests = workflowStorage.getRequestsByStatus(RequestStatus.NEW).mapNotNull {
            try {
                val storedRequest = it
                val request = storedRequest.request
                // Create the ticket on the external system
                (plugin as WorkflowPlugin<Request>).createTicket(request)
                // The status is read right after creation, so a ticket already approved or
                // rejected is handled in the same pass. createTicket runs on every pass for each
                // request still NEW in storage.
                val pluginRequestStatus = plugin.getRequest(request.requestId)?.status
                        ?: throw WorkflowPluginException("Request in the external system does not exist even though it has been created.")
                when (pluginRequestStatus) {
                    // Still awaiting a decision in the external system
                    RequestStatus.NEW -> {}
                    // If approved, change the status of the request in storage and run the approval action
                    RequestStatus.APPROVED -> {
                        ctx.withLoggers(opsLogger, auditLogger).forEach { it.info("Approving request: $storedRequest") }
                        // Storage is updated before the action runs. If actionOnApprove throws,
                        // the request stays APPROVED, and the APPROVED pass never calls the
                        // action.
                        workflowStorage.changeRequestStatus(request.requestId, RequestStatus.APPROVED)
                        actionOnApprove(request.requestId)
                    }
                    // If rejected then delete the request from storage
                    RequestStatus.REJECTED -> {
                        ctx.withLoggers(opsLogger, auditLogger).forEach { it.info("Removing rejected request: $storedRequest") }
                        workflowStorage.removeRequest(request.requestId)
                    }
                    else -> throw IllegalStateException("The ticket with `request ID`=${request.requestId} has illegal `status`=$pluginRequestStatus")

                }
            } catch (e: Exception) {
                // Catching per element lets one bad request be skipped without stopping the rest
                // of the pass.
                when (e) {
                    is EnterpriseNetworkManagerException -> opsLogger.error(e.message, e)
                    else ->  opsLogger.error("Error while processing an element: $it", e)
                }
                return@mapNotNull null
            }
        }

        // Check the approved requests against their tickets in the external system
        val approvedRequests = workflowStorage.getRequestsByStatus(RequestStatus.APPROVED).mapNotNull {
            // Storage is queried again, so requests approved in the first pass are checked again
            // within the same run.
            try {
                val storedRequest = it
                val requestId = storedRequest.request.requestId
                // Get the status of ticket
                val pluginRequest = plugin.getRequest(requestId)
                // A missing ticket is only logged, and the request stays APPROVED in storage.
                if (pluginRequest == null) {
                    opsLogger.error { "There is no request with ID=$requestId in the external system." }
                } else {
                    when (pluginRequest.status) {
                        // If the ticket is back in the `NEW` status then move the request back to `NEW` in storage
                        RequestStatus.NEW -> workflowStorage.changeRequestStatus(requestId, RequestStatus.NEW)
                        // If a request was rejected after approval then remove it from storage
                        RequestStatus.REJECTED -> {
                            ctx.withLoggers(opsLogger, auditLogger).forEach { it.info("Removing rejected request: $storedRequest") }
                            workflowStorage.removeRequest(requestId)
                        }
                        // Still approved, nothing to do
                        RequestStatus.APPROVED -> Unit
                        else -> throw IllegalStateException("The ticket with `request ID`=$requestId has illegal `status`=${pluginRequest.status}")
                    }
                }
            } catch (e: Exception) {
                when (e) {
                    is EnterpriseNetworkManagerException -> opsLogger.error(e.message, e)
                    else ->  opsLogger.error("Error while processing an element: $it", e)
                }
                return@mapNotNull null
            }
        }

        // Update the external system with the requests in storage which have been approved and processed
        val doneRequests = workflowStorage.getRequestsByStatus(RequestStatus.DONE).mapNotNull {
            try {
                val storedRequest = it
                val request = storedRequest.request
                (plugin as WorkflowPlugin<Request>).markAsDone(request)
                opsLogger.info("Removing completed request: $storedRequest")
                // Removal happens only after markAsDone returns. If it throws, the request stays
                // DONE and is tried again on the next pass.
                workflowStorage.removeRequest(request.requestId)
            } catch (e: Exception) {
                when (e) {
                    is EnterpriseNetworkManagerException -> opsLogger.error(e.message, e)
                    else ->  opsLogger.error("Error while processing an element: $it", e)
                }
                return@mapNotNull null
            }
        }
    }
}
