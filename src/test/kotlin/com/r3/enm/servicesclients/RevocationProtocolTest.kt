/*
 * Runs the revocation socket protocol end to end. A local server decodes messages with
 * RevocationProtocol and answers from an AnsweringDispatcher, while the
 * RevocationServiceDirectClient sends each request. Each check confirms both that data survives
 * the round trip and that null and error replies are delivered. A signed CRL with one entry and a
 * test revocation request give the messages real content.
 */
package com.r3.enm.servicesclients

import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.corewrapper.sockets.getWithTimeout
import com.r3.enm.logging.LoggingContext
import com.r3.enm.model.CertificateRevocationRequest
import com.r3.enm.servicesapi.revocation.RevocationProtocol
import com.r3.enm.servicesapi.revocation.handlers.ApprovedCertificateRevocationRequestsResponseMessage
import com.r3.enm.servicesapi.revocation.handlers.ApprovedCertificateRevocationRequestsRetrievalMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlRetrievalMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlRetrievalResponseMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlSubmissionMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlSubmissionResponse
import com.r3.enm.servicesapi.revocation.handlers.RevocationPingMessage
import com.r3.enm.servicesapi.revocation.handlers.RevocationPingResponse
import com.r3.enm.servicesclients.revocation.RevocationServiceDirectClient
import com.r3.enm.testing.AnsweringDispatcher
import com.r3.enm.testing.freePort
import com.r3.enm.testing.startServer
import com.r3.enm.testing.testCrr
import net.corda.core.crypto.Crypto
import net.corda.core.identity.CordaX500Name
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.X509v2CRLBuilder
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.math.BigInteger
import java.net.InetSocketAddress
import java.security.cert.X509CRL
import java.time.Instant
import java.util.Date

class RevocationProtocolTest {
    @Test
    fun `every revocation message keeps its data on the wire`() {
        val key = Crypto.generateKeyPair(Crypto.ECDSA_SECP256R1_SHA256)
        // A CRL with one entry for serial 10, signed with a new P-256 key and turned into the JCA
        // type the messages carry.
        val crl: X509CRL = JcaX509CRLConverter().getCRL(X509v2CRLBuilder(X500Name("CN=Doorman, O=Test, L=London, C=GB"), Date())
                .addCRLEntry(BigInteger.TEN, Date(), 1)
                .build(JcaContentSignerBuilder("SHA256withECDSA").build(key.private)))
        val crr: CertificateRevocationRequest = testCrr(CordaX500Name("Node", "London", "GB"))

        // Only issuer doorman gets a CRL and a successful save; any other issuer gets a null CRL
        // or the text unknown issuer.
        val dispatcher = AnsweringDispatcher { msg ->
            when (msg) {
                is CrlRetrievalMessage -> CrlRetrievalResponseMessage(if (msg.issuer == "doorman") crl else null)
                is ApprovedCertificateRevocationRequestsRetrievalMessage -> ApprovedCertificateRevocationRequestsResponseMessage(setOf(crr))
                is CrlSubmissionMessage -> CrlSubmissionResponse(if (msg.issuer == "doorman") null else "unknown issuer")
                is RevocationPingMessage -> RevocationPingResponse(Instant.now())
                else -> null
            }
        }
        val port = freePort()
        startServer(port, dispatcher, { i, b -> RevocationProtocol.values()[i].fromStream(b) }).use {
            RevocationServiceDirectClient(InetSocketAddress("localhost", port), SocketConfig(), LoggingContext("revocation-test")).use { client ->
                client.connect()
                client.waitForConnection().get()

                assertEquals(crl, client.crlRetrieval("doorman").getWithTimeout()!!.crl)
                // A null issuer is sent as is and gets a reply with a null CRL.
                assertNull(client.crlRetrieval(null).getWithTimeout()!!.crl)
                assertEquals(setOf(crr), client.approvedCertificateRevocationRequests().getWithTimeout()!!.data)

                val at = Instant.ofEpochMilli(2000)
                // A successful save is a reply whose error message is null.
                assertNull(client.saveCertificateRevocationList(crl, "doorman", "signer", at, setOf("crr-1")).getWithTimeout()!!.errorMessage)
                assertEquals("unknown issuer", client.saveCertificateRevocationList(crl, "other", "signer", at, emptySet()).getWithTimeout()!!.errorMessage)
                // first selects the doorman submission, since each save waits for its reply before
                // the next is sent.
                val submitted = dispatcher.received.filterIsInstance<CrlSubmissionMessage>().first()
                // The submission's CRL, signer, time and revoked request ids must all arrive
                // unchanged.
                assertEquals(listOf(crl, "signer", at, setOf("crr-1")),
                        listOf(submitted.submission.list, submitted.submission.signer, submitted.submission.revocationTime, submitted.revokedRequests))
                assertEquals(RevocationPingResponse::class, client.pingServer().getWithTimeout()!!::class)
            }
        }
    }
}
