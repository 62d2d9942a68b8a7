package com.r3.enm.workflow.api

import com.r3.enm.model.Request

/**
 * This interface represents a ENM Workflow plugin. Each plugin provides support
 * for all stages of the plugin's ENM Request life cycle.
 */
interface WorkflowPlugin<R : Request> {
    /**
     * This is the name of the plugin that an instance of an implementing class provides.
     */
    val alias: String
        get() = "N/A"

    /**
     * Creates a ticket within the plugin
     * @param request The request.
     */
    fun createTicket(request: R)

    /**
     * Marks the request as done.
     * @param request the request.
     */
    fun markAsDone(request: R)

    /**
     * Retrieves the request from the underlying backend associated with the given ID.
     *
     * @param requestId ID of the request to retrieve
     * @return the corresponding workflow request, null otherwise
     */
    fun getRequest(requestId: String): WorkflowPluginRequest?

    /**
     * Starts the command driver of the plugin.
     */
    fun runCommandDriver() {}
}
