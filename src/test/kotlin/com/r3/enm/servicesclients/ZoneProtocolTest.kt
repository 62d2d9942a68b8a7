/*
 * Sends every zone protocol message from the zone service client to a real socket server and
 * checks that the fields come back unchanged. The server answers through an AnsweringDispatcher,
 * which also records every message it decodes, so a one-way message can be checked on the server
 * side.
 */
package com.r3.enm.servicesclients

import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.corewrapper.sockets.getWithTimeout
import com.r3.enm.model.ConfigurationStatus
import com.r3.enm.servicesapi.zone.ZoneProtocol
import com.r3.enm.servicesapi.zone.handlers.ConfigRequestMessage
import com.r3.enm.servicesapi.zone.handlers.ConfigResponseMessage
import com.r3.enm.servicesapi.zone.handlers.ConfigStatusUpdateMessage
import com.r3.enm.servicesapi.zone.handlers.NetworkParametersRequestMessage
import com.r3.enm.servicesapi.zone.handlers.NetworkParametersResponseMessage
import com.r3.enm.servicesapi.zone.handlers.ZonePingMessage
import com.r3.enm.servicesapi.zone.handlers.ZonePingResponse
import com.r3.enm.servicesclients.zone.ZoneServiceClient
import com.r3.enm.testing.AnsweringDispatcher
import com.r3.enm.testing.freePort
import com.r3.enm.testing.startServer
import com.r3.enm.testing.testLogger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.net.InetSocketAddress
import java.time.Instant
import java.util.concurrent.TimeUnit

class ZoneProtocolTest {
    @Test
    fun `every zone message keeps its data on the wire`() {
        // Each answer embeds the request's zoneToken, so a matching response proves the token
        // crossed the wire; the status update matches no branch and gets no reply.
        val dispatcher = AnsweringDispatcher { msg ->
            when (msg) {
                is ConfigRequestMessage -> ConfigResponseMessage(7, "config for ${msg.zoneToken}")
                is NetworkParametersRequestMessage -> NetworkParametersResponseMessage("parameters for ${msg.zoneToken}")
                is ZonePingMessage -> ZonePingResponse(Instant.now())
                else -> null
            }
        }
        val port = freePort()
        // The decoder picks the protocol entry by the index read off the wire, and that entry
        // decodes the rest of the buffer.
        startServer(port, dispatcher, { i, b -> ZoneProtocol.values()[i].fromStream(b) }).use {
            ZoneServiceClient(InetSocketAddress("localhost", port), SocketConfig(), testLogger).use { client ->
                client.connect()
                // Waits for the connection before any request is sent.
                client.waitForConnection().get()

                assertEquals(ConfigResponseMessage(7, "config for token-1"), client.requestNewServiceConfiguration("token-1").getWithTimeout())
                assertEquals(NetworkParametersResponseMessage("parameters for token-1"), client.requestNetworkParameters("token-1").getWithTimeout())
                client.updateConfigDeploymentStatus(7, "token-1", ConfigurationStatus.DEPLOYED)
                // The status update gets no reply, so this polls the server's queue, skipping the
                // requests recorded earlier; a poll that finds nothing within five seconds ends
                // the sequence and first() then throws.
                val update = generateSequence { dispatcher.received.poll(5, TimeUnit.SECONDS) }.filterIsInstance<ConfigStatusUpdateMessage>().first()
                // The config id is compared as a Long, which is how it travels in the message.
                assertEquals(listOf<Any>(7L, "token-1", ConfigurationStatus.DEPLOYED), listOf(update.configId, update.zoneToken, update.status))
                // Only the response class is compared, because the server stamps the ping answer
                // with the current time.
                assertEquals(ZonePingResponse::class, client.pingServer().getWithTimeout()!!::class)
            }
        }
    }
}
