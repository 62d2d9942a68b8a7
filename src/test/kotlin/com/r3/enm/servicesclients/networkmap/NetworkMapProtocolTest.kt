/*
 * Sends every network map protocol message from the network map service client to a real socket
 * server and checks that its data survives encoding in both directions. The test builds parameters
 * with a notary, a contract whitelist and a package owner, a public map that carries a parameters
 * update, a private map, and signatures from one self-signed certificate. The dispatcher returns
 * fixed answers and writes the submitted network id, signature presence or update id into its
 * error messages, so one client call checks both the request and the response. Submitted messages
 * are then read back from the dispatcher's queue in the order they were sent.
 */
package com.r3.enm.servicesclients.networkmap

import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.corewrapper.sockets.getWithTimeout
import com.r3.enm.logging.LoggingContext
import com.r3.enm.servicesapi.networkmap.NetworkMapProtocol
import com.r3.enm.servicesapi.networkmap.UpdateStatus
import com.r3.enm.servicesapi.networkmap.handlers.CurrentNetworkParametersUpdateResponseMessage
import com.r3.enm.servicesapi.networkmap.handlers.CurrentNetworkParametersUpdateRetrievalMessage
import com.r3.enm.servicesapi.networkmap.handlers.LatestNetworkParametersResponseMessage
import com.r3.enm.servicesapi.networkmap.handlers.LatestNetworkParametersRetrievalMessage
import com.r3.enm.servicesapi.networkmap.handlers.LatestUnsignedNetworkMapResponseMessage
import com.r3.enm.servicesapi.networkmap.handlers.LatestUnsignedNetworkMapRetrievalMessage
import com.r3.enm.servicesapi.networkmap.handlers.LatestUnsignedNetworkParametersResponseMessage
import com.r3.enm.servicesapi.networkmap.handlers.LatestUnsignedNetworkParametersRetrievalMessage
import com.r3.enm.servicesapi.networkmap.handlers.NetworkMapPingMessage
import com.r3.enm.servicesapi.networkmap.handlers.NetworkMapPingResponse
import com.r3.enm.servicesapi.networkmap.handlers.NetworkMapSubmissionMessage
import com.r3.enm.servicesapi.networkmap.handlers.NetworkMapSubmissionResponse
import com.r3.enm.servicesapi.networkmap.handlers.NetworkMapsResponseMessage
import com.r3.enm.servicesapi.networkmap.handlers.NetworkMapsRetrievalMessage
import com.r3.enm.servicesapi.networkmap.handlers.NetworkParametersSubmissionMessage
import com.r3.enm.servicesapi.networkmap.handlers.NetworkParametersSubmissionResponse
import com.r3.enm.servicesapi.networkmap.handlers.NodeInfoHashesResponseMessage
import com.r3.enm.servicesapi.networkmap.handlers.NodeInfoHashesRetrievalMessage
import com.r3.enm.servicesapi.networkmap.handlers.SwitchFlagDayMessage
import com.r3.enm.servicesapi.networkmap.handlers.SwitchFlagDayResponse
import com.r3.enm.servicesapi.networkmap.payload.NetworkMapsData
import com.r3.enm.servicesapi.networkmap.payload.NetworkParametersData
import com.r3.enm.servicesapi.networkmap.payload.NodeInfoHashes
import com.r3.enm.servicesapi.networkmap.payload.ParametersUpdateData
import com.r3.enm.servicesapi.networkmap.payload.UnsignedNetworkParametersData
import com.r3.enm.testing.AnsweringDispatcher
import com.r3.enm.testing.freePort
import com.r3.enm.testing.startServer
import net.corda.core.crypto.Crypto
import net.corda.core.crypto.SecureHash
import net.corda.core.identity.CordaX500Name
import net.corda.core.identity.Party
import net.corda.core.internal.DigitalSignatureWithCert
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.node.NetworkParameters
import net.corda.core.node.NotaryInfo
import net.corda.core.serialization.serialize
import net.corda.nodeapi.internal.crypto.X509Utilities
import net.corda.nodeapi.internal.network.NetworkMap
import net.corda.nodeapi.internal.network.ParametersUpdate
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant

class NetworkMapProtocolTest {
    @Test
    fun `every network map message keeps its data on the wire`() {
        // This key both signs the map and parameters and is registered as a package owner, while
        // the notary gets a key of its own.
        val keyPair = Crypto.generateKeyPair(Crypto.ECDSA_SECP256R1_SHA256)
        val signerCert = X509Utilities.createSelfSignedCACertificate(CordaX500Name("Signer", "London", "GB").x500Principal, keyPair)
        val notary = Party(CordaX500Name("Notary", "London", "GB"), Crypto.generateKeyPair(Crypto.ECDSA_SECP256R1_SHA256).public)
        // A fixed modified time keeps the parameters, and so their hash, stable across the
        // serializations below.
        val parameters = NetworkParameters(4, listOf(NotaryInfo(notary, true)), 10485760, 524288000, Instant.ofEpochMilli(1000), 2,
                mapOf("com.example.Contract" to listOf(SecureHash.sha256("jar"))), Duration.ofDays(30), mapOf("com.example" to keyPair.public))
        // The maps and the update refer to the parameters by this hash of their serialized form.
        val parametersHash = parameters.serialize().hash
        val update = ParametersUpdate(parametersHash, "raise the version", Instant.ofEpochMilli(5000))
        val nodeHashes = listOf(SecureHash.sha256("node-1"), SecureHash.sha256("node-2"))
        // The public map carries the update, while the private map has none, so both shapes of
        // NetworkMap are encoded.
        val networkMap = NetworkMap(nodeHashes, parametersHash, update)
        val privateMap = NetworkMap(listOf(SecureHash.sha256("node-3")), parametersHash, null)
        val rawMap = networkMap.serialize()
        // The signature covers exactly rawMap's bytes, so verified() on the received copy must
        // give back networkMap.
        val signedMap = SignedDataWithCert(rawMap, DigitalSignatureWithCert(signerCert, emptyList(), Crypto.doSign(keyPair.private, rawMap.bytes)))
        // A detached signature over the serialized parameters, checked again on the server side
        // below.
        val parametersSignature = DigitalSignatureWithCert(signerCert, emptyList(), Crypto.doSign(keyPair.private, parameters.serialize().bytes))

        // Submission replies echo their input: a map submission gets an error only when it names a
        // private network, parameters get "unsigned" only without a signature, and a flag day
        // switch always gets an error naming the id.
        val dispatcher = AnsweringDispatcher { msg ->
            when (msg) {
                is NetworkMapsRetrievalMessage -> NetworkMapsResponseMessage(NetworkMapsData(networkMap, mapOf("private-1" to privateMap)))
                is NodeInfoHashesRetrievalMessage -> NodeInfoHashesResponseMessage(NodeInfoHashes(nodeHashes, mapOf("private-1" to privateMap.nodeInfoHashes)))
                is LatestNetworkParametersRetrievalMessage -> LatestNetworkParametersResponseMessage(NetworkParametersData(parameters, parametersHash.toString(), true))
                is CurrentNetworkParametersUpdateRetrievalMessage -> CurrentNetworkParametersUpdateResponseMessage(ParametersUpdateData(7, update, UpdateStatus.FLAG_DAY))
                is NetworkMapSubmissionMessage -> NetworkMapSubmissionResponse(msg.networkId?.let { "no private network $it" })
                is NetworkParametersSubmissionMessage -> NetworkParametersSubmissionResponse(if (msg.signature == null) "unsigned" else null)
                is SwitchFlagDayMessage -> SwitchFlagDayResponse("no update ${msg.updateId}")
                is NetworkMapPingMessage -> NetworkMapPingResponse(Instant.now())
                is LatestUnsignedNetworkParametersRetrievalMessage -> LatestUnsignedNetworkParametersResponseMessage(UnsignedNetworkParametersData(parameters, parametersHash.toString(), update))
                is LatestUnsignedNetworkMapRetrievalMessage -> LatestUnsignedNetworkMapResponseMessage(NetworkMapsData(networkMap, emptyMap()))
                else -> null
            }
        }
        val port = freePort()
        // The decoder picks the protocol entry by the index read off the wire, and that entry
        // decodes the rest of the buffer.
        startServer(port, dispatcher, { i, b -> NetworkMapProtocol.values()[i].fromStream(b) }).use {
            NetworkMapServiceClient(InetSocketAddress("localhost", port), SocketConfig(), LoggingContext("nm-test")).use { client ->
                client.connect()
                client.waitForConnection().get()

                assertEquals(NetworkMapsData(networkMap, mapOf("private-1" to privateMap)), client.networkMapsRetrieval().getWithTimeout()!!.networkMapsData)
                assertEquals(NodeInfoHashes(nodeHashes, mapOf("private-1" to privateMap.nodeInfoHashes)), client.nodeInfoHashesRetrieval().getWithTimeout()!!.nodeInfoHashes)
                val latest = client.latestNetworkParametersRetrieval().getWithTimeout()!!.networkParameters!!
                assertEquals(NetworkParametersData(parameters, parametersHash.toString(), true), latest)
                // Checks the nested notary identity directly, beyond the equality of the whole
                // object.
                assertEquals(notary, latest.networkParameters.notaries.single().identity)
                assertEquals(ParametersUpdateData(7, update, UpdateStatus.FLAG_DAY), client.currentParametersUpdateRetrieval().getWithTimeout()!!.parametersUpdate)

                // A null network id stands for the public map, so no error is expected.
                assertNull(client.saveNewNetworkMap(null, signedMap).getWithTimeout()!!.errorMessage)
                assertEquals("no private network p-2", client.saveNewNetworkMap("p-2", signedMap).getWithTimeout()!!.errorMessage)
                // Iterating the queue does not remove messages, so this takes the first two map
                // submissions in the order they arrived.
                val (publicSubmission, privateSubmission) = dispatcher.received.filterIsInstance<NetworkMapSubmissionMessage>()
                assertEquals(listOf(null, "p-2"), listOf(publicSubmission.networkId, privateSubmission.networkId))
                // The map still verifies against its signature after the trip, and the signer
                // certificate arrives intact.
                assertEquals(networkMap, publicSubmission.signedNetworkMap.verified())
                assertEquals(signerCert, publicSubmission.signedNetworkMap.sig.by)

                assertNull(client.saveNetworkParameters(parameters, parametersSignature).getWithTimeout()!!.errorMessage)
                assertEquals("unsigned", client.saveNetworkParameters(parameters, null).getWithTimeout()!!.errorMessage)
                // The signed submission was sent first, so it is the first of the two parameters
                // submissions.
                val (signedSubmission, unsignedSubmission) = dispatcher.received.filterIsInstance<NetworkParametersSubmissionMessage>()
                assertEquals(parameters, signedSubmission.networkParameters)
                assertEquals(signerCert, signedSubmission.signature!!.by)
                assertArrayEquals(parametersSignature.bytes, signedSubmission.signature!!.bytes)
                // Checks the received signature against the received parameters' own
                // serialization, so both must survive the trip unchanged.
                signedSubmission.signature!!.verify(signedSubmission.networkParameters.serialize().bytes)
                assertNull(unsignedSubmission.signature)

                assertEquals("no update 7", client.switchFlagDay(7).getWithTimeout()!!.errorMessage)
                // Only one flag day switch was sent, and its id arrives as a Long.
                assertEquals(7L, dispatcher.received.filterIsInstance<SwitchFlagDayMessage>().single().updateId)

                val ping = client.pingServer().getWithTimeout()!!
                // The server stamps the ping answer with Instant.now(), so it only has to be
                // recent.
                assertTrue(Duration.between(ping.receivedAt, Instant.now()) < Duration.ofMinutes(1))

                // The unsigned parameters response also carries the pending update.
                assertEquals(UnsignedNetworkParametersData(parameters, parametersHash.toString(), update),
                        client.latestUnsignedNetworkParametersRetrieval().getWithTimeout()!!.networkParameters)
                // The unsigned map response is checked with no private maps.
                assertEquals(NetworkMapsData(networkMap, emptyMap()), client.latestUnsignedNetworkMapRetrieval().getWithTimeout()!!.networkMapsData)
            }
        }
    }
}
