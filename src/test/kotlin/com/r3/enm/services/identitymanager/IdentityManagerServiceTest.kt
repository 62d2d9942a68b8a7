/*
 * Starts Identity Manager processes from their main in three setups and drives them as nodes,
 * operators and the Signer would: HTTP for certificate and revocation requests, the admin RPC, the
 * SSH shell with the shell-approval plugin, and the issuance and revocation sockets. Each setup is
 * lazy, so its process starts when the first test using it runs, and since the instance is
 * PER_CLASS all are closed once after the last test. Submissions return an id, and tests poll with
 * eventually until approval and signing have happened. Two tests start their own process with a
 * bad config and expect a non-zero exit with the reason in the output.
 */
package com.r3.enm.services.identitymanager

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.r3.enm.admin.client.IdentityManagerClientV1
import com.r3.enm.admin.server.BuildAuthenticationClients.DEV_VALID_TOKEN
import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.corewrapper.sockets.getWithTimeout
import com.r3.enm.logging.LoggingContext
import com.r3.enm.model.CertificateRevocationRequestSubmission
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.TestRuntimeRemoteENMServiceConfig
import com.r3.enm.nsrepository.exception.RepositoryException
import com.r3.enm.nsrepository.remote.RemoteDirectCertificateRevocationListRepository
import com.r3.enm.servicesclients.identitymanager.IdentityManagerServiceClient
import com.r3.enm.servicesclients.revocation.RevocationServiceDirectClient
import com.r3.enm.testing.ServiceProcess
import com.r3.enm.testing.eventually
import com.r3.enm.testing.http
import com.r3.enm.testing.ShellSession
import com.r3.enm.testing.freePort
import com.r3.enm.testing.testLogger
import net.corda.core.crypto.Crypto
import net.corda.core.identity.CordaX500Name
import net.corda.core.internal.CertRole
import net.corda.core.serialization.serialize
import net.corda.nodeapi.internal.crypto.CertificateType
import net.corda.nodeapi.internal.crypto.X509Utilities
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.ExtensionsGenerator
import org.bouncycastle.cert.X509v2CRLBuilder
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.io.ByteArrayInputStream
import java.math.BigInteger
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyPair
import java.security.cert.CRLReason
import java.security.cert.CertificateFactory
import java.security.cert.X509CRL
import java.security.cert.X509Certificate
import java.time.Duration
import java.time.Instant
import java.util.Date
import java.util.zip.ZipInputStream

/**
 * Identity Managers started from their main, as their start command starts them, and used as the
 * network's nodes, its Signer and its operators use them.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class IdentityManagerServiceTest {
    private val ctx = LoggingContext("im-test")
    /**
     * Every process started by start, closed by stop after the last test.
     */
    private val running = mutableListOf<ServiceProcess>()

    /**
     * One free port each for the node-facing HTTP address, the issuance and revocation listeners,
     * the admin RPC and the shell.
     */
    private class Im(val http: Int, val issuance: Int, val revocation: Int, val admin: Int, val ssh: Int)

    /**
     * Shared by all setups: issuance refuses platform versions below 4 and revocation is approved
     * by ApproveAll. Only the issuance plugin class and the extra settings differ; the plugin
     * alias shell-approval is the name the shell test opens the plugin by.
     */
    private fun config(im: Im, plugin: String, extra: String) = """
        address = "localhost:${im.http}"
        database { driverClassName = org.h2.Driver, url = "jdbc:h2:file:./db", user = sa, password = "", runMigration = true }
        workflows {
            issuance {
                type = ISSUANCE, updateInterval = 1000
                versionInfoValidation { minimumPlatformVersion = 4 }
                enmListener { port = ${im.issuance} }
                plugin { pluginClass = $plugin, alias = shell-approval }
            }
            revocation {
                type = REVOCATION, crlCacheTimeout = 1000, crlFiles = []
                enmListener { port = ${im.revocation} }
                plugin { pluginClass = com.r3.enmplugins.approveall.ApproveAll, alias = approve-revocations }
            }
        }
        $extra
    """.trimIndent()

    /**
     * Writes the config into a new temp directory holding the sample key stores and returns only
     * once the HTTP port accepts connections, so callers can send requests at once.
     */
    private fun start(name: String, plugin: String, extra: (Im) -> String): Im {
        val im = Im(freePort(), freePort(), freePort(), freePort(), freePort())
        val dir = ServiceProcess.withSampleKeyStores(Files.createTempDirectory(name))
        ServiceProcess.writeConfig(dir, "identitymanager.conf", config(im, plugin, extra(im)))
        running += ServiceProcess("com.r3.enm.services.identitymanager.MainKt", dir, "-f", "identitymanager.conf").awaitPort(im.http)
        return im
    }

    /** Approves with ApproveAll and signs with the sample doorman key, its CRL issuer named in lower case; administered over RPC without authentication. */
    private val signing by lazy {
        // The local signer signs every second, and its CRL distribution URL points back at this
        // process's own HTTP port.
        start("im-signing", "com.r3.enmplugins.approveall.ApproveAll") { """
            crlIssuer = "doorman"
            localSigner { keyStore { file = ca.jks, password = password }, keyAlias = doorman, keyPassword = password, signInterval = 1000, timeout = 10000,
                          crlDistributionUrl = "http://localhost:${it.http}/certificate-revocation-list/doorman" }
            adminListener { port = ${it.admin} }
            authServiceConfig { disableAuthentication = true }
        """ }
    }

    /** Leaves approval to the operator at the shell, and signing to the Signer. */
    private val shellApproved by lazy {
        // No local signer, so certificates for this process come from submitCertificate on its
        // issuance socket.
        start("im-shell", "com.r3.enmplugins.shellapproval.IMShellApproval") { "shell { sshdPort = ${it.ssh}, user = admin, password = admin }" }
    }

    /** Leaves approval to the shell, administered over RPC. */
    private val administered by lazy {
        // No local signer and no shell, so requests sent here stay waiting for approval, which the
        // duplicate and admin tests rely on.
        start("im-admin", "com.r3.enmplugins.shellapproval.IMShellApproval") { "adminListener { port = ${it.admin} }\nauthServiceConfig { disableAuthentication = true }" }
    }

    @AfterAll
    fun stop() = running.forEach { it.close() }

    // The node's side.


    private fun csr(name: CordaX500Name, key: KeyPair = Crypto.generateKeyPair(Crypto.ECDSA_SECP256R1_SHA256), role: CertRole? = null) =
            JcaPKCS10CertificationRequestBuilder(name.x500Principal, key.public)
                    .apply { role?.let { addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, ExtensionsGenerator().apply { addExtension(CertRole.OID, false, it) }.generate()) } }
                    .build(JcaContentSignerBuilder("SHA256withECDSA").build(key.private)).encoded

    /**
     * A 200 reply's body is the request id.
     */
    private fun submitCsr(im: Im, name: CordaX500Name): String {
        val (status, body) = http("POST", "http://localhost:${im.http}/certificate", csr(name))
        assertEquals(200, status, String(body))
        return String(body)
    }

    /**
     * The tests treat 204 as still pending, 200 as a zip of certificates and 401 as a rejection
     * with the reason in the body.
     */
    private fun poll(im: Im, requestId: String) = http("GET", "http://localhost:${im.http}/certificate/$requestId")


    /**
     * Each zip entry is one encoded X.509 certificate, read in entry order; tests take the first
     * as the node's and the last as the root.
     */
    private fun certificates(zip: ByteArray): List<X509Certificate> = ZipInputStream(ByteArrayInputStream(zip)).use { entries ->
        generateSequence { entries.nextEntry }.map { CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(entries.readBytes())) as X509Certificate }.toList()
    }

    private fun issue(im: Im, name: CordaX500Name): List<X509Certificate> {
        val id = submitCsr(im, name)
        return certificates(eventually("the certificate of $name") { poll(im, id).takeIf { it.first == 200 }?.second })
    }

    /**
     * Null until the list is served, so eventually keeps polling.
     */
    private fun crl(im: Im): X509CRL? = http("GET", "http://localhost:${im.http}/certificate-revocation-list/doorman").takeIf { it.first == 200 }
            ?.let { CertificateFactory.getInstance("X.509").generateCRL(ByteArrayInputStream(it.second)) as X509CRL }

    @Test
    fun `a node's request is approved by ApproveAll and signed by the local signer`() {
        val requestId = submitCsr(signing, CordaX500Name("Alpha", "London", "GB"))
        // Right after submission the request is still pending.
        assertEquals(204, poll(signing, requestId).first)
        val chain = certificates(eventually("the certificate") { poll(signing, requestId).takeIf { it.first == 200 }?.second })
        val root = chain.last()
        assertEquals(CordaX500Name("Alpha", "London", "GB"), CordaX500Name.build(chain.first().subjectX500Principal))
        // The middle entries come from the sample key store; replace adds a space after each comma
        // to match the expected names, since getName returns them without.
        assertEquals(listOf("CN=doorman, O=Example, L=London, C=GB", "CN=Root CA, O=Example, L=London, C=GB"), chain.drop(1).map { it.subjectX500Principal.name.replace(",", ", ") })
        // Each certificate must verify with the key of the next one, and the root with its own.
        chain.zipWithNext().forEach { (certificate, issuer) -> certificate.verify(issuer.publicKey) }
        root.verify(root.publicKey)
    }

    @Test
    fun `malformed requests and platform versions below the minimum are refused with the reason`() {
        // A body that is not a CSR gets 400 with a reason.
        val (malformed, reason) = http("POST", "http://localhost:${signing.http}/certificate", "not a CSR".toByteArray())
        assertEquals(400, malformed)
        assertTrue(String(reason).isNotBlank())
        // Version 3 is below the configured minimum of 4, and the reason names the minimum.
        val (old, why) = http("POST", "http://localhost:${signing.http}/certificate", csr(CordaX500Name("Old", "London", "GB")), platformVersion = 3)
        assertEquals(400, old)
        assertTrue(String(why).contains("4"), String(why))
    }

    @Test
    fun `a node's revocation request lands in the CRL, and an unknown serial is refused`() {
        val certificate = issue(signing, CordaX500Name("Beta", "London", "GB")).first()
        // Names the serial of the certificate just issued; the other identifying fields are left
        // null.
        val submission = CertificateRevocationRequestSubmission(certificate.serialNumber, null, null, CRLReason.KEY_COMPROMISE, "Beta")
        val (status, id) = http("POST", "http://localhost:${signing.http}/certificate-revocation-request", submission.serialize().bytes)
        assertEquals(200, status, String(id))
        // ApproveAll approves the request and the local signer reissues the list, so the entry
        // appears after a while.
        eventually("the revocation in the CRL") { crl(signing)?.getRevokedCertificate(certificate.serialNumber) }
        // The CRL path also answers in upper case, though crlIssuer is configured in lower case.
        assertEquals(200, http("GET", "http://localhost:${signing.http}/certificate-revocation-list/DOORMAN").first)
        // A serial this Identity Manager never issued is refused at once with 400.
        val unknown = submission.copy(certificateSerialNumber = BigInteger.valueOf(12345))
        assertEquals(400, http("POST", "http://localhost:${signing.http}/certificate-revocation-request", unknown.serialize().bytes).first)
    }

    @Test
    fun `a node's request sent again gets its id back, and another request under that legal name is refused`() {
        val name = CordaX500Name("Zeta", "London", "GB")
        // The key pair is reused so the second request is identical to the first.
        val key = Crypto.generateKeyPair(Crypto.ECDSA_SECP256R1_SHA256)
        val requestId = String(http("POST", "http://localhost:${administered.http}/certificate", csr(name, key)).second)
        // The identical CSR sent again gets the same id, not a new request.
        assertEquals(requestId, String(http("POST", "http://localhost:${administered.http}/certificate", csr(name, key)).second))
        // A different request under the same name, with a new key and a service identity role, is
        // refused as a duplicate legal name.
        val (status, reason) = http("POST", "http://localhost:${administered.http}/certificate", csr(name, role = CertRole.SERVICE_IDENTITY))
        assertEquals(400, status, String(reason))
        assertTrue(String(reason).contains("Duplicate legal name"), String(reason))
    }

    @Test
    fun `the admin RPC lists the requests waiting for approval and takes a revocation request by legal name`() {
        // administered has no approver running, so this request is still waiting when listed.
        val waiting = submitCsr(administered, CordaX500Name("Gamma", "London", "GB"))
        IdentityManagerClientV1(InetSocketAddress("localhost", administered.admin), jacksonObjectMapper(), testLogger).use { client ->
            client.connect()
            client.waitForConnection().get()
            assertTrue(client.getCertificateSigningRequestsWaitingApproval(DEV_VALID_TOKEN).requests.any { it.requestId == waiting })
        }
        val name = CordaX500Name("Delta", "London", "GB")
        // Issued through signing, the setup with a local signer, and revoked through that same
        // process's admin RPC by legal name, without a serial.
        val certificate = issue(signing, name).first()
        IdentityManagerClientV1(InetSocketAddress("localhost", signing.admin), jacksonObjectMapper(), testLogger).use { client ->
            client.connect()
            client.waitForConnection().get()
            client.submitCertificateRevocationRequestWithLegalName(DEV_VALID_TOKEN, name.toString(), CRLReason.SUPERSEDED, "operator")
        }
        eventually("the revocation by legal name in the CRL") { crl(signing)?.getRevokedCertificate(certificate.serialNumber) }
    }

    @Test
    fun `the operator approves and rejects at the shell, and the Signer fetches and returns the signed material`() {
        val approved = submitCsr(shellApproved, CordaX500Name("Epsilon", "London", "GB"))
        val rejected = submitCsr(shellApproved, CordaX500Name("Zeta", "London", "GB"))
        ShellSession(shellApproved.ssh, "admin", "admin").use { shell ->
            eventually("the requests waiting at the shell") {
                shell.send("view csrsWaitingApproval", "%").takeIf { it.contains(approved) && it.contains(rejected) }
            }
            // In the plugin's menu, 1 lists the requests, 2 approves one by id, 3 rejects one with
            // a reason and a remark, and 4 leaves; each send waits for the text the next step
            // expects.
            shell.send("run approvalPlugin alias: shell-approval", "Exit")
            // The plugin sees a request once the workflow has handed it over.
            eventually("the requests in the plugin") { shell.send("1", "Choose an option").takeIf { it.contains(approved) && it.contains(rejected) } }
            shell.send("2", "Request id")
            shell.send(approved, "Exit")
            shell.send("3", "Request id")
            shell.send(rejected, "Reason")
            // SANCTIONED is the rejection reason, and the reply to the node later mentions
            // Sanctions.
            shell.send("SANCTIONED", "Remark")
            shell.send("on a list", "Exit")
            shell.send("4", "%")
        }
        // A rejected request polls as 401 with the reason in the body.
        val (status, reason) = eventually("the rejection") { poll(shellApproved, rejected).takeIf { it.first == 401 } }
        assertTrue(String(reason).contains("Sanctions"), String(reason))

        // The Signer's side, over the identity manager and revocation sockets.
        val caKey = Crypto.generateKeyPair(Crypto.ECDSA_SECP256R1_SHA256)
        // The test's own self-signed CA signs the certificate, so the chain the node receives is
        // exactly what is submitted below.
        val ca = X509Utilities.createSelfSignedCACertificate(X500Name("CN=Signer CA, O=Example, L=London, C=GB").let { javax.security.auth.x500.X500Principal(it.encoded) }, caKey)
        IdentityManagerServiceClient(InetSocketAddress("localhost", shellApproved.issuance), SocketConfig(), ctx).use { client ->
            client.connect()
            client.waitForConnection().get()
            // A ping answered shows the issuance socket is reachable before the real calls.
            assertNotNull(client.pingServer().getWithTimeout())
            // An approved request shows up on the socket only after the shell decision has gone
            // through, hence the polling.
            val request = eventually("the approved request") { client.getApprovedRequests().getWithTimeout()!!.requests.firstOrNull { it.requestId == approved } }
            // A NODE_CA certificate for the requested name and the CSR's public key, valid from
            // now for 30 days within the CA's own validity.
            val certificate = X509Utilities.createCertificate(CertificateType.NODE_CA, ca.subjectX500Principal, ca.publicKey, JcaContentSignerBuilder("SHA256withECDSA").build(caKey.private),
                    request.legalName.x500Principal, Crypto.toSupportedPublicKey(request.pkcS10CertificationRequest.subjectPublicKeyInfo),
                    X509Utilities.getCertificateValidityWindow(Duration.ZERO, Duration.ofDays(30), ca))
            // A null errorMessage means the Identity Manager took the certificate path.
            assertNull(client.submitCertificate(approved, "Signer", X509Utilities.buildCertPath(certificate, listOf(ca))).getWithTimeout()!!.errorMessage)
            // The node then gets back the very certificate built above.
            assertEquals(certificate, certificates(eventually("the signed certificate") { poll(shellApproved, approved).takeIf { it.first == 200 }?.second }).first())

            val submission = CertificateRevocationRequestSubmission(certificate.serialNumber, null, null, CRLReason.KEY_COMPROMISE, "Epsilon")
            // ApproveAll approves this revocation request, after which the revocation socket
            // offers it.
            assertEquals(200, http("POST", "http://localhost:${shellApproved.http}/certificate-revocation-request", submission.serialize().bytes).first)
            RevocationServiceDirectClient(InetSocketAddress("localhost", shellApproved.revocation), SocketConfig(), ctx).use { revocation ->
                revocation.connect()
                revocation.waitForConnection().get()
                assertNotNull(revocation.pingServer().getWithTimeout())
                // The first approved request is taken, as this process holds just this one.
                val crr = eventually("the approved revocation request") { revocation.approvedCertificateRevocationRequests().getWithTimeout()!!.data.firstOrNull() }
                assertEquals(certificate.serialNumber, crr.certificateSerialNumber)
                val crl = JcaX509CRLConverter().getCRL(X509v2CRLBuilder(X500Name.getInstance(ca.subjectX500Principal.encoded), Date())
                        .addCRLEntry(crr.certificateSerialNumber, Date(), 1).build(JcaContentSignerBuilder("SHA256withECDSA").build(caKey.private)))
                // The request ids tell the Identity Manager which requests this list settles.
                assertNull(revocation.saveCertificateRevocationList(crl, null, "Signer", Instant.now(), setOf(crr.requestId)).getWithTimeout()!!.errorMessage)
                // The Signer's repository throws the reason when a list names a request that the Identity Manager does not hold.
                val remote = TestRuntimeRemoteENMServiceConfig(PrimWrapper.setTo("localhost"), PrimWrapper.setTo(shellApproved.revocation), PrimWrapper.setTo(false), PrimWrapper.setTo(true), null, PrimWrapper.setTo(5000L))
                val refused = assertThrows(RepositoryException::class.java) {
                    RemoteDirectCertificateRevocationListRepository(remote, ctx).use { it.saveCertificateRevocationList(crl, null, "Signer", Instant.now(), setOf("unknown"), null) }
                }
                // The refusal message names the unknown request id.
                assertTrue(refused.message!!.contains("requestId=unknown"), refused.message)
            }
            // The node-facing CRL endpoint now serves the list saved above.
            assertEquals(crl(shellApproved)?.getRevokedCertificate(certificate.serialNumber)?.serialNumber, certificate.serialNumber)
        }
    }

    @Test
    fun `a config with an error stops the start with the error reported`() {
        val dir = Files.createTempDirectory("im-bad-config")
        // Has no address and gives workflows as a number.
        ServiceProcess.writeConfig(dir, "identitymanager.conf", "database { url = \"jdbc:h2:mem:x\" }\nworkflows = 5")
        ServiceProcess("com.r3.enm.services.identitymanager.MainKt", dir, "-f", "identitymanager.conf").use {
            // Any non-zero exit counts; the output must name the missing address.
            assertTrue(it.awaitExit() != 0)
            assertTrue(it.output.readText().contains("address"), it.output.readText())
        }
    }

    @Test
    fun `an obfuscated config that the passphrase does not decrypt stops the start`() {
        val dir = Files.createTempDirectory("im-obfuscated")
        // The address is in the encrypted form read at start; with this passphrase and seed it
        // cannot be decrypted, so the start fails.
        ServiceProcess.writeConfig(dir, "identitymanager.conf", "address = \"<encrypted>${"A".repeat(40)}</encrypted>\"")
        ServiceProcess("com.r3.enm.services.identitymanager.MainKt", dir, "-f", "identitymanager.conf", "--config-obfuscation-passphrase", "wrong",
                "--config-obfuscation-seed", "salt").use {
            assertTrue(it.awaitExit() != 0)
            assertTrue(it.output.readText().contains("Could not deobfuscate the configuration"), it.output.readText())
        }
    }
}
