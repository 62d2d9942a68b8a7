/*
 * Serves the given JAX-RS handler instances through Jersey, in a Jetty servlet context mapped to
 * every path. Handlers are registered only when start runs, which then records the port actually
 * bound in hostAndPort.
 */
package com.r3.enm.nswebservice

import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import net.corda.core.utilities.NetworkHostAndPort
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.glassfish.jersey.server.ResourceConfig
import org.glassfish.jersey.server.ServerProperties
import org.glassfish.jersey.servlet.ServletContainer
import java.net.InetSocketAddress

/**
 * An HTTP server on [hostAndPort] serving the given JAX-RS resources. Port 0 takes a free port;
 * [hostAndPort] then reports the one bound.
 */
class NetworkManagementWebServer(
        hostAndPort: NetworkHostAndPort,
        override val ctx: LoggingContext,
        private vararg val handlers: ENMRestHandler
) : ENMLoggable, AutoCloseable {
    private val server = Server(InetSocketAddress(hostAndPort.host, hostAndPort.port))

    var hostAndPort: NetworkHostAndPort = hostAndPort
        private set

    fun start() {
        // Disabling WADL keeps Jersey from adding its generated description endpoint.
        val resources = ResourceConfig().registerInstances(*handlers).property(ServerProperties.WADL_FEATURE_DISABLE, true)
        server.handler = ServletContextHandler().apply {
            contextPath = "/"
            addServlet(ServletHolder(ServletContainer(resources)), "/*")
        }
        server.start()
        // The one connector Jetty built from the constructor address; after start its localPort is
        // the real one, so a configured port 0 becomes the bound port.
        val connector = server.connectors.first() as ServerConnector
        hostAndPort = NetworkHostAndPort(hostAndPort.host, connector.localPort)
        opsLogger.info("Web server listening on $hostAndPort")
    }

    override fun close() {
        // If start ran, hostAndPort here names the bound port rather than the configured one.
        server.stop()
        opsLogger.info("Web server on $hostAndPort stopped")
    }
}
