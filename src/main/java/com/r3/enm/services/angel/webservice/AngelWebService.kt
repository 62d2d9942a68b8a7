/*
 * Serves two JAX-RS GET health checks under "angel", both backed by one managed-service handler
 * that the factory builds from the constructor's configuration. "service-health" only asks that
 * handler whether its service is healthy. "health" asks the handler first and then pings the Zone
 * Service, requiring a PING_RESPONSE protocol reply. Unreachable parties map to 502 BAD_GATEWAY
 * and a wrong zone protocol maps to 406. close() forwards to the same handler.
 */
package com.r3.enm.services.angel.webservice

import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.runtime.RuntimeTrustRootConfig
import com.r3.enm.nswebservice.ENMRestHandler
import com.r3.enm.services.angel.workflow.ManagedServiceHandlerFactory
import com.r3.enm.servicesapi.zone.ManagedServiceType
import com.r3.enm.servicesapi.zone.ZoneProtocol
import com.r3.enm.servicesclients.zone.ZoneServiceClient
import com.r3.libs.obfuscator.ObfuscationOptions
import java.time.Duration
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.core.Response

/**
 * Web Service reporting the health of the Angel Service and its managed service.
 */
@Path("angel")
class AngelWebService(
        private val managedService: ManagedServiceType,
        jarName: String,
        private val zoneServiceClient: ZoneServiceClient,
        configContext: ConfigContext,
        trustRootConfig: RuntimeTrustRootConfig?,
        obfuscationOptions: ObfuscationOptions,
        networkParametersFile: String?,
        override val ctx: LoggingContext = LoggingContext("angel-webservice")

) : AutoCloseable, ENMLoggable, ENMRestHandler {

  /**
   * The handler is built eagerly as a property initializer, so any exception from the factory is
   * thrown out of the constructor.
   */
  private val serviceHandler = ManagedServiceHandlerFactory.getHandler(managedService, ctx, jarName, configContext, trustRootConfig, obfuscationOptions, networkParametersFile)

  override fun close() {
    serviceHandler.close()
  }

  @GET
  @Path(SERVICE_HEALTH_PATH)
  fun serviceHealth(): Response {
    return if (serviceHandler.isServiceHealthy()) {
      Response.ok("Managed service responded to ping request, it is considered healthy")
              .build()
    } else {
      Response.status(Response.Status.BAD_GATEWAY)
              .entity("Managed service : $managedService did not respond to ping request, " +
                      "it is not considered healthy")
              .build()
    }
  }

  @GET
  @Path(SELF_HEALTH_PATH)
  fun angelHealth(): Response {
    ctx.ops.info {"Checking Angel Service health" }
    // The managed service is checked first, and when it is unhealthy the Zone Service is never
    // pinged.
    return if(!serviceHandler.isServiceHealthy()) {
      ctx.ops.warn { "Could not ping managed service $managedService" }
      Response.status(Response.Status.BAD_GATEWAY)
              .entity("Could not ping managed service: $managedService, " +
                      "Angel Service is not considered healthy")
              .build()
    } else {
      // Blocks for at most HEALTH_CHECK_TIMEOUT (5 s, passed as 5000 ms). A timeout or a failed
      // future both yield null, which the elvis branch below turns into 502. Other exceptions from
      // get are not caught here and propagate.
      val pingZoneResponse = try {
        zoneServiceClient.pingServer().get(HEALTH_CHECK_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)
      } catch (e: TimeoutException) {
        null
      } catch (e: ExecutionException) {
        null
      }
      // A null response and a response with a null protocol both skip the let block and end in the
      // run branch.
      pingZoneResponse?.protocol?.let {
        when (pingZoneResponse.protocol) {
          ZoneProtocol.PING_RESPONSE -> {
            ctx.ops.info { "Received response from both the Zone Service and managed service: $managedService" }
            Response.ok()
                    .entity("Response received from both Zone Service and managed service: $managedService, " +
                            "Angel Service considered healthy")
                    .build()
          }
          else -> {
            ctx.ops.info { "Received response from managed service: $managedService but the protocol ${pingZoneResponse.protocol} " +
                            " does not match with $ZONE_PING_RESPONSE_PROTOCOL" }
            // Any non-null protocol other than PING_RESPONSE gives 406 NOT_ACCEPTABLE, even though
            // the zone did answer.
            Response.status(Response.Status.NOT_ACCEPTABLE)
                    .entity("Response from Service: $managedService " +
                            "with protocol: ${pingZoneResponse.protocol} " +
                            "is not matching the required protocol: $ZONE_PING_RESPONSE_PROTOCOL ")
                    .build()
          }
        }
      } ?: run {
        ctx.ops.warn { "No response from Zone Service" }
        Response.status(Response.Status.BAD_GATEWAY)
                .entity("No response from Zone Service, " +
                        "Angel Service is not considered healthy")
                .build()
      }
    }
  }

  companion object {
    const val ANGEL_PATH = "angel"
    private const val SERVICE_HEALTH_PATH = "service-health"
    private const val SELF_HEALTH_PATH = "health"
    /**
     * Applied only to the Zone Service ping future in angelHealth.
     */
    private val HEALTH_CHECK_TIMEOUT = Duration.ofSeconds(5)
    private val ZONE_PING_RESPONSE_PROTOCOL = ZoneProtocol.PING_RESPONSE
  }
}
