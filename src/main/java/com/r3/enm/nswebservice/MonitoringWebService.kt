/*
 * Answers GET on the status path with plain text giving the server's start time and uptime.
 */
package com.r3.enm.nswebservice

import java.time.Duration
import java.time.Instant
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

/**
 * The status of the server, served beside each service's own endpoints.
 */
@Path("status")
class MonitoringWebService(private val status: NetworkManagementServerStatus) : ENMRestHandler {
    /**
     * Duration.seconds drops the fraction, so 90.7 s of uptime reads as 90s.
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    fun status(): Response = Response.ok("Running since ${status.serverStartTime}, up ${Duration.between(status.serverStartTime, Instant.now()).seconds}s").build()
}
