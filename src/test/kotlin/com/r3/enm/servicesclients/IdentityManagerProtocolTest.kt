/*
 * Checks that each Identity Manager request and response keeps its fields on the wire. A local
 * server decodes messages with IdentityManagerProtocol and answers through an AnsweringDispatcher
 * whose replies echo fields of the request, while the IdentityManagerServiceClient sends each
 * request and checks the reply. An echoed field shows the request field reached the server. Where
 * a reply cannot carry a field, dispatcher.received is used to inspect the request itself.
 */
package com.r3.enm.servicesclients

import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.corewrapper.sockets.getWithTimeout
import com.r3.enm.logging.LoggingContext
import com.r3.enm.model.CertificateSigningRequest
import com.r3.enm.model.RequestTimestamp
import com.r3.enm.servicesapi.identitymanager.IdentityManagerProtocol
import com.r3.enm.servicesapi.identitymanager.handlers.AddNodeToPrivateNetworkMessage
import com.r3.enm.servicesapi.identitymanager.handlers.AddNodeToPrivateNetworkResponse
import com.r3.enm.servicesapi.identitymanager.handlers.ApprovedCertificateSigningRequestsResponse
import com.r3.enm.servicesapi.identitymanager.handlers.ApprovedCertificateSigningRequestsRetrievalMessage
import com.r3.enm.servicesapi.identitymanager.handlers.CertificateSubmissionMessage
import com.r3.enm.servicesapi.identitymanager.handlers.CertificateSubmissionResponse
import com.r3.enm.servicesapi.identitymanager.handlers.DoormanPingMessage
import com.r3.enm.servicesapi.identitymanager.handlers.DoormanPingResponse
import com.r3.enm.servicesapi.identitymanager.handlers.NewPrivateNetworkMessage
import com.r3.enm.servicesapi.identitymanager.handlers.NewPrivateNetworkResponse
import com.r3.enm.servicesapi.identitymanager.handlers.RetrievePrivateNetworkMappingMessage
import com.r3.enm.servicesapi.identitymanager.handlers.RetrievePrivateNetworkMappingResponse
import com.r3.enm.servicesapi.identitymanager.handlers.RetrieveValidCertificatePathRequestMessage
import com.r3.enm.servicesapi.identitymanager.handlers.RetrieveValidCertificatePathRequestResponse
import com.r3.enm.servicesclients.identitymanager.IdentityManagerServiceClient
import com.r3.enm.testing.AnsweringDispatcher
import com.r3.enm.testing.freePort
import com.r3.enm.testing.startServer
import net.corda.core.crypto.Crypto
import net.corda.core.crypto.SecureHash
import net.corda.core.identity.CordaX500Name
import net.corda.core.internal.hash
import net.corda.nodeapi.internal.crypto.X509Utilities
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID

class IdentityManagerProtocolTest {
    @Test
    fun `every identity manager message keeps its data on the wire`() {
        // A real key pair, signed PKCS#10 request and self-signed certificate path, so the
        // certificate-bearing messages carry data that must be encoded and parsed.
        val name = CordaX500Name("Node", "London", "GB")
        val keyPair = Crypto.generateKeyPair(Crypto.ECDSA_SECP256R1_SHA256)
        val pkcs10 = JcaPKCS10CertificationRequestBuilder(name.x500Principal, keyPair.public).build(JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.private))
        val csr = CertificateSigningRequest("request-1", name, keyPair.public.hash, pkcs10, null, null, "token", RequestTimestamp(Instant.ofEpochMilli(1000), null, null))
        val certPath = X509Utilities.buildCertPath(X509Utilities.createSelfSignedCACertificate(name.x500Principal, keyPair), emptyList())
        // Random, so a match in the reply can only come from the server's answer.
        val networkId = UUID.randomUUID()

        // Each branch builds its reply from the request: for example, a new private network named
        // net is answered with no private networks: net. Types not listed map to null.
        val dispatcher = AnsweringDispatcher { msg ->
            when (msg) {
                is NewPrivateNetworkMessage -> NewPrivateNetworkResponse("no private networks: ${msg.networkName}")
                is RetrievePrivateNetworkMappingMessage -> RetrievePrivateNetworkMappingResponse(msg.publicKeyHash, networkId, null)
                is AddNodeToPrivateNetworkMessage -> AddNodeToPrivateNetworkResponse("no ${msg.identity}")
                is ApprovedCertificateSigningRequestsRetrievalMessage -> ApprovedCertificateSigningRequestsResponse(setOf(csr), null)
                is CertificateSubmissionMessage -> CertificateSubmissionResponse("refused ${msg.requestId}")
                is RetrieveValidCertificatePathRequestMessage -> RetrieveValidCertificatePathRequestResponse(if (msg.legalEntityName == name) certPath else null)
                is DoormanPingMessage -> DoormanPingResponse(Instant.now())
                else -> null
            }
        }
        val port = freePort()
        // The decoder picks the protocol entry whose index is the message type number i and lets
        // it read the buffer b.
        startServer(port, dispatcher, { i, b -> IdentityManagerProtocol.values()[i].fromStream(b) }).use {
            IdentityManagerServiceClient(InetSocketAddress("localhost", port), SocketConfig(), LoggingContext("im-test")).use { client ->
                client.connect()
                client.waitForConnection().get()

                assertEquals("no private networks: net", client.newPrivateNetwork(networkId, "net", true).getWithTimeout()!!.errorMessage)
                // Both fields of the mapping reply must equal the sent key hash and the server's
                // network id.
                val mapping = client.getPrivateNetworkMapping(SecureHash.sha256("key")).getWithTimeout()!!
                assertEquals(SecureHash.sha256("key"), mapping.publicKeyHash)
                assertEquals(networkId, mapping.privateNetworkId)
                assertEquals("no $name", client.addNodeToPrivateNetwork(name, null).getWithTimeout()!!.errorMessage)

                // The CSR set must arrive holding exactly one request.
                val approved = client.getApprovedRequests().getWithTimeout()!!.requests.single()
                // The copy puts the received PKCS#10 object into the expected CSR, so this check
                // covers every other field and the next line checks the PKCS#10 request by itself.
                assertEquals(csr.copy(pkcS10CertificationRequest = approved.pkcS10CertificationRequest), approved)
                assertEquals(pkcs10, approved.pkcS10CertificationRequest)

                assertEquals("refused request-1", client.submitCertificate("request-1", "signer", certPath).getWithTimeout()!!.errorMessage)
                // The reply carries only an error text, so the signer and certificate path are
                // checked on the request the server recorded.
                val submitted = dispatcher.received.filterIsInstance<CertificateSubmissionMessage>().single()
                assertEquals(listOf("request-1", "signer"), listOf(submitted.requestId, submitted.signers))
                assertEquals(certPath, submitted.certPath)

                assertEquals(certPath, client.getValidCertificatePath(name).getWithTimeout()!!.certificatePath)
                assertNull(client.getValidCertificatePath(CordaX500Name("Other", "London", "GB")).getWithTimeout()!!.certificatePath)
                // Only the reply type is checked, because the ping time is set by the server.
                assertEquals(DoormanPingResponse::class, client.pingServer().getWithTimeout()!!::class)
            }
        }
    }
}
