/*
 * Exercises the client socket layer against a local server that answers Zone pings. It covers a
 * ping round trip over plain and TLS configs, a not-connected error when nothing listens on the
 * port, and a timeout when a listening server does not answer.
 */
package com.r3.enm.servicesclients

import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketNotConnectedException
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketTimeoutException
import com.r3.enm.corewrapper.sockets.client.waitAndRun
import com.r3.enm.corewrapper.sockets.getWithTimeout
import com.r3.enm.logging.LoggingContext
import com.r3.enm.servicesapi.zone.ZoneProtocol
import com.r3.enm.servicesapi.zone.handlers.ZonePingMessage
import com.r3.enm.servicesapi.zone.handlers.ZonePingResponse
import com.r3.enm.servicesclients.zone.ZoneServiceClient
import com.r3.enm.testing.AnsweringDispatcher
import com.r3.enm.testing.freePort
import com.r3.enm.testing.startServer
import com.r3.enm.testing.testLogger
import com.r3.enm.testing.tlsStores
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.net.InetSocketAddress
import java.nio.file.Path
import java.time.Instant

class SocketFrameworkTest {
    private val ctx = LoggingContext("socket-test")
    /**
     * Decodes by using the message type number as the index into ZoneProtocol values.
     */
    private val decode = { i: Int, b: io.netty.buffer.ByteBuf -> ZoneProtocol.values()[i].fromStream(b) }

    /**
     * Server and client get the same SocketConfig, so a TLS config applies to both ends.
     */
    private fun pingOnce(config: SocketConfig) {
        val port = freePort()
        startServer(port, AnsweringDispatcher { if (it is ZonePingMessage) ZonePingResponse(Instant.now()) else null }, decode, config).use {
            ZoneServiceClient(InetSocketAddress("localhost", port), config, testLogger).use { client ->
                client.connect()
                val response = client.waitAndRun(ctx) { client.pingServer().getWithTimeout(5000) }!!
                // The round trip time must lie between 0 and the 5000 ms reply timeout.
                assertTrue(response.roundTripTime in 0..5000)
            }
        }
    }

    @Test
    fun `a client pings and gets a round trip time, plain and over TLS`(@TempDir dir: Path) {
        pingOnce(SocketConfig())
        pingOnce(SocketConfig(sslConfig = tlsStores(dir)))
    }

    @Test
    fun `a client of a server that is down is not connected, and an unanswered request times out`() {
        // The same port is used first with nothing listening and then with a server, so only the
        // server's presence changes.
        val port = freePort()
        ZoneServiceClient(InetSocketAddress("localhost", port), SocketConfig(), testLogger).use { client ->
            client.connect()
            // With no server, waitAndRun with timeout 500 must fail as not connected.
            assertThrows<NetworkServicesSocketNotConnectedException> { client.waitAndRun(ctx, timeout = 500) { client.pingServer() } }
        }
        // The dispatcher maps every message to null, and the test expects the ping to go
        // unanswered until getWithTimeout(300) throws.
        startServer(port, AnsweringDispatcher { null }, decode).use {
            ZoneServiceClient(InetSocketAddress("localhost", port), SocketConfig(), testLogger).use { client ->
                client.connect()
                assertThrows<NetworkServicesSocketTimeoutException> { client.waitAndRun(ctx) { client.pingServer().getWithTimeout(300) } }
            }
        }
    }
}
