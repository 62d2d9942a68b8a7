package com.r3.enm.services.networkmap

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.r3.enm.admin.client.NetworkMapClientV1
import com.r3.enm.admin.server.BuildAuthenticationClients.DEV_VALID_TOKEN
import com.r3.enm.testing.ServiceProcess
import com.r3.enm.testing.eventually
import com.r3.enm.testing.http
import com.r3.enm.testing.ShellSession
import com.r3.enm.testing.freePort
import com.r3.enm.testing.testLogger
import net.corda.core.crypto.Crypto
import net.corda.core.crypto.DigitalSignature
import net.corda.core.crypto.SecureHash
import net.corda.core.identity.CordaX500Name
import net.corda.core.identity.PartyAndCertificate
import net.corda.core.internal.DigitalSignatureWithCert
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.node.NetworkParameters
import net.corda.core.node.NodeInfo
import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize
import net.corda.core.utilities.NetworkHostAndPort
import net.corda.nodeapi.internal.NodeInfoAndSigned
import net.corda.nodeapi.internal.SignedNodeInfo
import net.corda.nodeapi.internal.crypto.CertificateType
import net.corda.nodeapi.internal.crypto.X509KeyStore
import net.corda.nodeapi.internal.crypto.X509Utilities
import net.corda.nodeapi.internal.network.NetworkMap
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPair
import java.security.cert.X509Certificate
import java.time.Duration
import java.time.Instant

/**
 * Network Maps started from their main, as their start command starts them, and used as the
 * network's nodes and its operators use them.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class NetworkMapServiceTest {
    private val running = mutableListOf<ServiceProcess>()
    private val mainClass = "com.r3.enm.services.networkmap.MainKt"

    private class Nm(val dir: Path, val http: Int, val admin: Int, val ssh: Int)

    private fun config(nm: Nm, extra: String) = """
        address = "localhost:${nm.http}"
        database { driverClassName = org.h2.Driver, url = "jdbc:h2:file:./db;AUTO_SERVER=TRUE", user = sa, password = "", runMigration = true }
        pollingInterval = 1000
        versionInfoValidation { minimumPlatformVersion = 4 }
        enmListener { port = ${freePort()} }
        checkRevocation = false
        $extra
    """.trimIndent()

    private fun prepare(name: String, extra: (Nm) -> String): Nm {
        val nm = Nm(ServiceProcess.withSampleKeyStores(Files.createTempDirectory(name)), freePort(), freePort(), freePort())
        ServiceProcess.writeConfig(nm.dir, "networkmap.conf", config(nm, extra(nm)))
        return nm
    }

    private fun start(nm: Nm, vararg args: String) {
        running += ServiceProcess(mainClass, nm.dir, "-f", "networkmap.conf", *args).awaitPort(nm.http)
    }

    /** Runs a one-off command of the service and answers its exit code and output. */
    private fun oneOff(nm: Nm, vararg args: String): Pair<Int, String> =
            ServiceProcess(mainClass, nm.dir, "-f", "networkmap.conf", *args).use { it.awaitExit() to it.output.readText() }

    private val setParameters = arrayOf("--network-truststore", "trust.jks", "--truststore-password", "password", "--root-alias", "root")

    private val rootKeys = { dir: Path -> X509KeyStore.fromFile(dir.resolve("ca.jks"), "password").getCertificateAndKeyPair("root", "password") }

    private fun issue(type: CertificateType, issuer: X509Certificate, issuerKey: KeyPair, subject: CordaX500Name, key: KeyPair) =
            X509Utilities.createCertificate(type, issuer.subjectX500Principal, issuer.publicKey, JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey.private),
                    subject.x500Principal, key.public, X509Utilities.getCertificateValidityWindow(Duration.ZERO, Duration.ofDays(30), issuer))

    private class Node(val key: KeyPair, val certificate: X509Certificate, val signed: SignedNodeInfo) {
        val hash: SecureHash get() = signed.raw.hash
    }

    /** A node whose identity is certified under the network root of [dir], as a node's info file holds it. */
    private fun node(dir: Path, name: CordaX500Name, platformVersion: Int = 4): Node {
        val root = rootKeys(dir)
        val key = Crypto.generateKeyPair(Crypto.ECDSA_SECP256R1_SHA256)
        val certificate = issue(CertificateType.NODE_CA, root.certificate, root.keyPair, name, key)
        val nodeInfo = NodeInfo(listOf(NetworkHostAndPort("localhost", 10000)),
                listOf(PartyAndCertificate(X509Utilities.buildCertPath(certificate, listOf(root.certificate)))), platformVersion, 1)
        return Node(key, certificate, NodeInfoAndSigned(nodeInfo) { _, raw -> DigitalSignature(Crypto.doSign(key.private, raw.bytes)) }.signed)
    }

    /** The notary's node-info file and the parameters file that lists it, in [dir]. */
    private fun parametersFile(dir: Path, file: String, extra: String = "") {
        if (!Files.exists(dir.resolve("notary-node-info"))) {
            Files.write(dir.resolve("notary-node-info"), node(dir, CordaX500Name("Notary", "Zurich", "CH")).signed.serialize().bytes)
        }
        ServiceProcess.writeConfig(dir, file, """
            minimumPlatformVersion = 4, maxMessageSize = 10485760, maxTransactionSize = 524288000
            notaries = [ { notaryNodeInfoFile = "notary-node-info", validating = false } ]
            $extra
        """.trimIndent())
    }



    private fun networkMap(nm: Nm): SignedDataWithCert<NetworkMap>? = http("GET", "http://localhost:${nm.http}/network-map")
            .takeIf { it.first == 200 }?.second?.deserialize()

    /** Parameters set one-off, then signed with the map by the local signer; administered over RPC without authentication. */
    private val signing by lazy {
        prepare("nm-signing") { """
            localSigner { keyStore { file = ca.jks, password = password }, keyAlias = networkmap, keyPassword = password, signInterval = 500, timeout = 10000 }
            adminListener { port = ${it.admin} }
            authServiceConfig { disableAuthentication = true }
            authObjectId = "subzone-1"
        """ }.also { nm ->
            parametersFile(nm.dir, "network-parameters.conf")
            parametersFile(nm.dir, "next-parameters.conf")
            assertEquals(0, oneOff(nm, "--set-network-parameters", "network-parameters.conf", *setParameters).first)
            start(nm, "--network-parameters", "next-parameters.conf", *setParameters)
        }
    }

    /** Started with no parameters and no signer; operated at the shell. */
    private val unsigned by lazy {
        prepare("nm-shell") { "shell { sshdPort = ${it.ssh}, user = admin, password = admin }" }.also { start(it) }
    }

    @AfterAll
    fun stop() = running.forEach { it.close() }

    private fun admin(nm: Nm) = NetworkMapClientV1(InetSocketAddress("localhost", nm.admin), jacksonObjectMapper(), testLogger).apply {
        connect()
        waitForConnection().get()
    }

    @Test
    fun `the parameters set one-off and the map are signed under the network root and served to nodes`() {
        val signedMap = eventually("the signed network map") { networkMap(signing) }
        val (_, _, connection) = http("GET", "http://localhost:${signing.http}/network-map")
        assertEquals("max-age=1", connection.getHeaderField("Cache-Control"))
        val map = signedMap.verified()
        val root = rootKeys(signing.dir).certificate
        assertEquals(root, signedMap.sig.fullCertChain().last())
        val (status, body) = http("GET", "http://localhost:${signing.http}/network-map/network-parameters/${map.networkParameterHash}")
        assertEquals(200, status)
        val parameters = body.deserialize<SignedDataWithCert<NetworkParameters>>().verified()
        assertEquals(CordaX500Name("Notary", "Zurich", "CH"), parameters.notaries.single().identity.name)
        assertEquals(404, http("GET", "http://localhost:${signing.http}/network-map/network-parameters/${SecureHash.randomSHA256()}").first)
        // Setting the same parameters again is refused, and the process says why.
        val (code, output) = oneOff(signing, "--set-network-parameters", "network-parameters.conf", *setParameters)
        assertNotEquals(0, code, output)
    }

    @Test
    fun `a node publishes its node info and finds it in the map, while bad ones are refused`() {
        val node = node(signing.dir, CordaX500Name("Bank A", "London", "GB"))
        assertEquals(200, http("POST", "http://localhost:${signing.http}/network-map/publish", node.signed.serialize().bytes).first)
        eventually("the node in the map") { networkMap(signing)?.verified()?.nodeInfoHashes?.takeIf { node.hash in it } }
        val (status, body) = http("GET", "http://localhost:${signing.http}/network-map/node-info/${node.hash}")
        assertEquals(200, status)
        assertEquals(node.signed.raw, body.deserialize<SignedNodeInfo>().raw)
        assertTrue(String(http("GET", "http://localhost:${signing.http}/network-map-user/node-infos").second).contains("Bank A"))

        val other = node(signing.dir, CordaX500Name("Bank B", "London", "GB"))
        val forged = SignedNodeInfo(other.signed.raw, node.signed.signatures)
        assertEquals(400, http("POST", "http://localhost:${signing.http}/network-map/publish", forged.serialize().bytes).first)
        assertEquals(400, http("POST", "http://localhost:${signing.http}/network-map/publish", other.signed.serialize().bytes, platformVersion = 3).first)
        assertEquals(404, http("GET", "http://localhost:${signing.http}/network-map/node-info/${other.hash}").first)
    }

    @Test
    fun `an update is advertised, acknowledged by a node, switched on flag day, and a later one cancelled`() {
        val node = node(signing.dir, CordaX500Name("Bank C", "London", "GB"))
        assertEquals(200, http("POST", "http://localhost:${signing.http}/network-map/publish", node.signed.serialize().bytes).first)
        val before = eventually("the node in the map") { networkMap(signing)?.verified()?.takeIf { node.hash in it.nodeInfoHashes } }
        parametersFile(signing.dir, "next-parameters.conf", "maxMessageSize = 20971520\nparametersUpdate { description = bigger, updateDeadline = \"${Instant.now()}\" }")
        admin(signing).use { it.advertiseNetworkParametersUpdate(DEV_VALID_TOKEN) }
        val update = eventually("the update in the map") { networkMap(signing)?.verified()?.parametersUpdate }
        assertEquals("bigger", update.description)

        val ack = update.newParametersHash.serialize().let { raw ->
            SignedDataWithCert(raw, DigitalSignatureWithCert(node.certificate, emptyList(), Crypto.doSign(node.key.private, raw.bytes)))
        }
        assertEquals(200, http("POST", "http://localhost:${signing.http}/network-map/ack-parameters", ack.serialize().bytes).first)
        admin(signing).use { client ->
            val accepted = client.getNetworkParametersUpdateAcceptanceInfo(DEV_VALID_TOKEN, true, update.newParametersHash.toString(), 10, 0).nodes
            assertEquals(listOf("Bank C"), accepted.map { CordaX500Name.parse(it.second.legalIdentities.single()).organisation })
            client.executeNetworkParametersUpdate(DEV_VALID_TOKEN)
        }
        eventually("the new parameters in the map") { networkMap(signing)?.verified()?.takeIf { it.networkParameterHash == update.newParametersHash } }
        assertNotEquals(before.networkParameterHash, update.newParametersHash)

        parametersFile(signing.dir, "next-parameters.conf", "maxMessageSize = 31457280\nparametersUpdate { description = biggest, updateDeadline = \"${Instant.now()}\" }")
        admin(signing).use { it.advertiseNetworkParametersUpdate(DEV_VALID_TOKEN) }
        eventually("the second update in the map") { networkMap(signing)?.verified()?.parametersUpdate?.takeIf { it.description == "biggest" } }
        admin(signing).use { it.cancelNetworkParametersUpdate(DEV_VALID_TOKEN) }
        eventually("the map without the update") { networkMap(signing)?.verified()?.takeIf { it.parametersUpdate == null } }
    }

    @Test
    fun `an acknowledgement signed by a key without a published node info is refused with the reason`() {
        val stranger = node(signing.dir, CordaX500Name("Bank D", "London", "GB"))
        val raw = SecureHash.randomSHA256().serialize()
        val ack = SignedDataWithCert(raw, DigitalSignatureWithCert(stranger.certificate, emptyList(), Crypto.doSign(stranger.key.private, raw.bytes)))
        val (status, reason) = http("POST", "http://localhost:${signing.http}/network-map/ack-parameters", ack.serialize().bytes)
        assertEquals(400, status, String(reason))
        assertTrue(String(reason).contains("No published node info"), String(reason))
    }

    @Test
    fun `without parameters nothing is served, and the shell shows the parameters set while it runs`() {
        assertEquals(404, http("GET", "http://localhost:${unsigned.http}/network-map").first)
        assertEquals(404, http("GET", "http://localhost:${unsigned.http}/network-map-user/network-map").first)
        ShellSession(unsigned.ssh, "admin", "admin").use { shell ->
            parametersFile(unsigned.dir, "network-parameters.conf")
            val registered = shell.send("run networkParametersRegistration networkParametersFile: network-parameters.conf networkTrustStore: trust.jks trustStorePassword: password rootAlias: root", "%")
            assertTrue(registered.contains("Notary O=Notary, L=Zurich, C=CH read from"), registered)
            // The parameters wait for a signer; until one signs them and the map, none are current.
            assertTrue(shell.send("view notaries", "%").contains("[ ]"))
        }
        assertEquals(404, http("GET", "http://localhost:${unsigned.http}/network-map").first)
    }

    @Test
    fun `the client health check reports an Identity Manager left out of the config as not configured`() {
        ShellSession(unsigned.ssh, "admin", "admin").use { shell ->
            val checked = shell.send("run clientHealthCheck", "%")
            assertTrue(checked.contains("Communication for Identity Manager Service has not been configured"), checked)
        }
    }
}
