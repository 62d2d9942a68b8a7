/*
 * Starts the web server on a port the system picks, with one JAX-RS handler beside the monitoring
 * service, checks that both answer over HTTP, then checks that once closed the server refuses
 * connections.
 */
package com.r3.enm.nswebservice

import com.r3.enm.logging.LoggingContext
import net.corda.core.utilities.NetworkHostAndPort
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.PathParam

class WebServerTest {
    @Path("greeting")
    class Greeting : ENMRestHandler {
        @GET
        @Path("{name}")
        fun greet(@PathParam("name") name: String) = "hello $name"
    }

    /**
     * Reads the body from inputStream, which throws for error status codes, so this suits only
     * successful replies.
     */
    private fun get(url: String) = (URL(url).openConnection() as HttpURLConnection).run { responseCode to inputStream.bufferedReader().readText() }

    @Test
    fun `a handler object answers over HTTP beside the status, and the server stops`() {
        val server = NetworkManagementWebServer(NetworkHostAndPort("localhost", 0), LoggingContext("web-test"),
                Greeting(), MonitoringWebService(NetworkManagementServerStatus()))
        server.start()
        // Port 0 was asked for, so the bound port is read back from hostAndPort after start.
        val base = "http://localhost:${server.hostAndPort.port}"
        assertEquals(200 to "hello node", get("$base/greeting/node"))
        assertTrue(get("$base/status").second.startsWith("Running since"))
        server.close()
        assertThrows<ConnectException> { get("$base/status") }
    }
}
