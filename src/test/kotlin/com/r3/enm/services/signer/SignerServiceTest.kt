package com.r3.enm.services.signer

import CryptoServerCXI.CryptoServerCXI
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.admin.api.model.SigningProcessJson
import com.r3.enm.admin.client.RpcServerException
import com.r3.enm.admin.client.SignerClientV1
import com.r3.enm.admin.server.BuildAuthenticationClients.DEV_VALID_TOKEN
import com.r3.enm.model.CertificateRevocationRequest
import com.r3.enm.model.CertificateRevocationRequestSubmission
import com.r3.enm.model.CertificateSigningRequest
import com.r3.enm.nsconfig.user.signingservice.SigningType
import com.r3.enm.servicesapi.networkmap.payload.UnsignedNetworkParametersData
import com.r3.enm.signingpluginapi.ca.CASigningPlugin
import com.r3.enm.signingpluginapi.ca.CRLResponse
import com.r3.enm.signingpluginapi.ca.CSRResponse
import com.r3.enm.signingpluginapi.ca.CSRSigningData
import com.r3.enm.signingpluginapi.common.SigningStatus
import com.r3.enm.signingpluginapi.nonca.NetworkMapResponse
import com.r3.enm.signingpluginapi.nonca.NetworkParametersResponse
import com.r3.enm.signingpluginapi.nonca.NonCASigningPlugin
import com.r3.enm.testing.ServiceProcess
import com.r3.enm.testing.eventually
import com.r3.enm.testing.http
import com.r3.enm.testing.ShellSession
import com.r3.enm.testing.freePort
import com.r3.enm.testing.testLogger
import com.safenetinc.luna.LunaSlotManager
import net.corda.core.crypto.Crypto
import net.corda.core.identity.CordaX500Name
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.node.NetworkParameters
import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize
import net.corda.nodeapi.internal.crypto.CertificateType
import net.corda.nodeapi.internal.crypto.X509KeyStore
import net.corda.nodeapi.internal.crypto.X509Utilities
import net.corda.nodeapi.internal.network.NetworkMap
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import standin.hsm.SoftwareHsm
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.cert.CRLReason
import java.security.cert.CertificateFactory
import java.security.cert.X509CRL
import java.security.cert.X509Certificate
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.jar.JarOutputStream
import java.util.zip.ZipInputStream
import javax.security.auth.x500.X500Principal

/**
 * Signers started from their main beside Identity Managers and Network Maps started from theirs,
 * signing what the network's nodes ask for.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SignerServiceTest {
    /**
     * Holds the long-running service processes in start order; stop closes them in that same
     * order.
     */
    private val running = mutableListOf<AutoCloseable>()

    /**
     * http is where nodes send CSRs and fetch certificates and the CRL; issuance and revocation
     * are the listener ports that the Signer's CSR and CRL signers connect to.
     */
    private class Im(val http: Int, val issuance: Int, val revocation: Int)

    /**
     * http serves nodes the map and parameters; enm is the socket port the Signer's parameters and
     * map signers use.
     */
    private class Nm(val http: Int, val enm: Int)

    /**
     * dir holds the signer's key stores and logs, which tests read back; port is the shell or
     * admin port that the start waited on.
     */
    private class Signer(val dir: Path, val port: Int)

    /** An Identity Manager that approves everything and leaves the signing to a Signer. */
    private fun startIm(name: String): Im {
        // Each of the three ports comes from its own freePort call.
        val im = Im(freePort(), freePort(), freePort())
        val dir = Files.createTempDirectory(name)
        ServiceProcess.writeConfig(dir, "identitymanager.conf", """
            address = "localhost:${im.http}"
            database { driverClassName = org.h2.Driver, url = "jdbc:h2:file:./db", user = sa, password = "", runMigration = true }
            workflows {
                issuance { type = ISSUANCE, updateInterval = 1000, enmListener { port = ${im.issuance} }, plugin { pluginClass = com.r3.enmplugins.approveall.ApproveAll } }
                revocation { type = REVOCATION, crlCacheTimeout = 1000, crlFiles = [], enmListener { port = ${im.revocation} }, plugin { pluginClass = com.r3.enmplugins.approveall.ApproveAll } }
            }
        """.trimIndent())
        // The process is recorded in running only after awaitPort returns for the HTTP port.
        running += ServiceProcess("com.r3.enm.services.identitymanager.MainKt", dir, "-f", "identitymanager.conf").awaitPort(im.http)
        return im
    }

    /** A Network Map whose first parameters are set, one-off, before it starts; it leaves the signing to a Signer. */
    private fun startNm(name: String): Nm {
        val nm = Nm(freePort(), freePort())
        // The sample key stores supply trust.jks, which the one-off parameter run below names as
        // its truststore.
        val dir = ServiceProcess.withSampleKeyStores(Files.createTempDirectory(name))
        ServiceProcess.writeConfig(dir, "networkmap.conf", """
            address = "localhost:${nm.http}"
            database { driverClassName = org.h2.Driver, url = "jdbc:h2:file:./db", user = sa, password = "", runMigration = true }
            pollingInterval = 1000
            enmListener { port = ${nm.enm} }
            checkRevocation = false
        """.trimIndent())
        ServiceProcess.writeConfig(dir, "network-parameters.conf", "minimumPlatformVersion = 4, maxMessageSize = 10485760, maxTransactionSize = 524288000, notaries = []")
        // A one-off run of the same main with --set-network-parameters writes the first parameters
        // into the database file before the long-running Network Map opens it.
        val setParameters = ServiceProcess("com.r3.enm.services.networkmap.MainKt", dir, "-f", "networkmap.conf", "--set-network-parameters", "network-parameters.conf",
                "--network-truststore", "trust.jks", "--truststore-password", "password", "--root-alias", "root")
        // The run must exit with 0; its output becomes the assertion message, and use closes the
        // process.
        setParameters.use { assertEquals(0, it.awaitExit(), it.output.readText()) }
        running += ServiceProcess("com.r3.enm.services.networkmap.MainKt", dir, "-f", "networkmap.conf").awaitPort(nm.http)
        return nm
    }

    /**
     * Signing keys of the sample key stores; a CSR and a CRL signer for [im] and a network parameters
     * and a network map signer for [nm] (in subzone 1), run on [schedule] when given.
     */
    private fun signerConfig(im: Im, nm: Nm, listener: String, schedule: String, extraSigners: String = "", signingKeys: String = """
            doorman { type = LOCAL, alias = doorman, keyStore { file = ca.jks, password = password }, password = password }
            networkmap { type = LOCAL, alias = networkmap, keyStore { file = ca.jks, password = password }, password = password }
        """) = """
        $listener
        signingKeys { $signingKeys }
        signers {
            networkparameters { type = NETWORK_PARAMETERS, signingKeyAlias = networkmap, $schedule
                                serviceLocation = [{ host = localhost, port = ${nm.enm}, timeout = 5000, subZoneId = 1 }] }
            networkmap { type = NETWORK_MAP, signingKeyAlias = networkmap, $schedule
                         serviceLocation = [{ host = localhost, port = ${nm.enm}, timeout = 5000, subZoneId = 1 }] }
            csr { type = CSR, signingKeyAlias = doorman, validDays = 30, $schedule
                  serviceLocation = [{ host = localhost, port = ${im.issuance}, timeout = 5000 }] }
            crl { type = CRL, signingKeyAlias = doorman, updatePeriod = 86400000, crlDistributionPoint = "http://localhost:${im.http}/certificate-revocation-list/doorman", $schedule
                  serviceLocation = [{ host = localhost, port = ${im.revocation}, timeout = 5000 }] }
            $extraSigners
        }
    """.trimIndent()

    /**
     * By default the signer gets a fresh directory with the sample key stores. The HSM fixture
     * passes its own directory after writing extra files into it. The returned Signer keeps that
     * directory so tests can read its logs and key stores.
     */
    private fun startSigner(name: String, port: Int, config: String, jvmOptions: List<String> = emptyList(),
                            dir: Path = ServiceProcess.withSampleKeyStores(Files.createTempDirectory(name))): Signer {
        ServiceProcess.writeConfig(dir, "signer.conf", config)
        running += ServiceProcess("com.r3.enm.services.signer.MainKt", dir, "-f", "signer.conf", jvmOptions = jvmOptions).awaitPort(port)
        return Signer(dir, port)
    }

    /**
     * Touching scheduled reads scheduledIm and scheduledNm while building its config, so the first
     * touch starts those two services before the signer.
     */
    private val scheduledIm by lazy { startIm("im-for-scheduled-signer") }

    private val scheduledNm by lazy { startNm("nm-for-scheduled-signer") }

    /** Signs on a schedule, with a shell, and has a signer whose service is down. */
    private val scheduled by lazy {
        // The SSH port doubles as the port that startSigner waits for.
        val ssh = freePort()
        // The extra signer named down points at a port that no started service listens on, with a
        // 300 ms timeout. Each scheduled run therefore finds no service, and the down-service test
        // counts those runs in the log.
        startSigner("scheduled-signer", ssh, signerConfig(scheduledIm, scheduledNm, "shell { sshdPort = $ssh, user = admin, password = admin }", "schedule { interval = 1s }", extraSigners = """
            down { type = CSR, signingKeyAlias = doorman, validDays = 30, schedule { interval = 1s }, serviceLocation = [{ host = localhost, port = ${freePort()}, timeout = 300 }] }
        """))
    }

    private val manualIm by lazy { startIm("im-for-manual-signer") }

    private val manualNm by lazy { startNm("nm-for-manual-signer") }

    /** Signs only when asked over its admin RPC. */
    private val manual by lazy {
        // The schedule argument is empty, so these signers have no schedule and sign only when
        // asked over the admin RPC; authentication is disabled for it.
        val admin = freePort()
        startSigner("manual-signer", admin, signerConfig(manualIm, manualNm, "adminListener { port = $admin }\nauthServiceConfig { disableAuthentication = true }", ""))
    }

    private val hsmIm by lazy { startIm("im-for-hsm-signer") }

    private val hsmNm by lazy { startNm("nm-for-hsm-signer") }

    /**
     * Signs with the sample keys provisioned into stand-in HSMs, as a user starts it: the doorman key
     * in a Utimaco key group (with the global certificate store), the network map key in a Luna
     * partition with a certificate store of its own.
     */
    private val hsm by lazy {
        val ssh = freePort()
        val dir = ServiceProcess.withSampleKeyStores(Files.createTempDirectory("hsm-signer"))
        // The user and partition secrets in these properties files match the passwords given in
        // signingKeys below.
        ServiceProcess.writeConfig(dir, "utimaco.properties", "signer=utimaco-secret")
        ServiceProcess.writeConfig(dir, "luna.properties", "signer-partition=luna-secret")
        // The empty hsm.jar exists only so that both hsmLibraries entries name a jar file that is
        // present.
        JarOutputStream(Files.newOutputStream(dir.resolve("hsm.jar"))).close()
        startSigner("hsm-signer", ssh, signerConfig(hsmIm, hsmNm, """
            shell { sshdPort = $ssh, user = admin, password = admin }
            hsmLibraries = [{ type = UTIMACO_HSM, jars = [hsm.jar] }, { type = GEMALTO_HSM, jars = [hsm.jar] }]
            globalCertificateStore { file = trust.jks, password = password }
        """, "schedule { interval = 1s }", signingKeys = """
            doorman { type = UTIMACO_HSM, alias = doorman, group = signers, specifier = 1
                      keyStore { host = localhost, port = 3001, users = [{ mode = PASSWORD, username = signer, password = utimaco-secret }] } }
            networkmap { type = GEMALTO_HSM, alias = networkmap, credentials { keyStore = signer-partition, password = luna-secret }
                         certificateStore { file = trust.jks, password = password } }
        """), listOf("-D${SoftwareHsm.KEYS_PROPERTY}=ca.jks", "-D${SoftwareHsm.KEYS_PASSWORD_PROPERTY}=password",
                "-D${CryptoServerCXI.USERS_PROPERTY}=utimaco.properties", "-D${LunaSlotManager.PARTITIONS_PROPERTY}=luna.properties"), dir)
    }

    /**
     * Closes each process in running, so only fixtures that were touched are closed.
     */
    @AfterAll
    fun stop() = running.forEach { it.close() }

    // The node's side.

    private fun submitCsr(im: Im, name: CordaX500Name): String {
        // Each CSR gets a fresh key pair; the request is signed with SHA256withECDSA under that
        // key, with the legal name as the subject.
        val key = Crypto.generateKeyPair(Crypto.ECDSA_SECP256R1_SHA256)
        val csr = JcaPKCS10CertificationRequestBuilder(name.x500Principal, key.public).build(JcaContentSignerBuilder("SHA256withECDSA").build(key.private))
        // The response body is the request id that later lookups use.
        val (status, body) = http("POST", "http://localhost:${im.http}/certificate", csr.encoded)
        assertEquals(200, status, String(body))
        return String(body)
    }

    private fun certificates(im: Im, requestId: String): List<X509Certificate> {
        // The block yields null until the certificate endpoint answers 200, so eventually keeps
        // polling until the request has been signed.
        val zip = eventually("the certificate of $requestId") { http("GET", "http://localhost:${im.http}/certificate/$requestId").takeIf { it.first == 200 }?.second }
        // Each zip entry holds one certificate, and the list keeps entry order; tests take the
        // node certificate first and then its issuers.
        return ZipInputStream(ByteArrayInputStream(zip)).use { entries ->
            generateSequence { entries.nextEntry }.map { CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(entries.readBytes())) as X509Certificate }.toList()
        }
    }

    /**
     * Returns null for any status other than 200.
     */
    private fun crl(im: Im): X509CRL? = http("GET", "http://localhost:${im.http}/certificate-revocation-list/doorman").takeIf { it.first == 200 }
            ?.let { CertificateFactory.getInstance("X.509").generateCRL(ByteArrayInputStream(it.second)) as X509CRL }

    /**
     * Joins every regular file under the signer's logs directory, so one search covers all log
     * files; use closes the directory walk.
     */
    private fun opsLog(signer: Signer) = Files.walk(signer.dir.resolve("logs")).use { files ->
        files.filter { Files.isRegularFile(it) }.toList().joinToString("\n") { Files.readString(it) }
    }

    @Test
    fun `an approved request is signed on the schedule and the node gets its certificate, and an approved revocation lands in the signed CRL`() {
        scheduled
        val name = CordaX500Name("Alpha", "London", "GB")
        val chain = certificates(scheduledIm, submitCsr(scheduledIm, name))
        assertEquals(name, CordaX500Name.build(chain.first().subjectX500Principal))
        // X500Principal.name has no space after commas, so spaces are added to match the expected
        // text.
        assertEquals("CN=doorman, O=Example, L=London, C=GB", chain[1].subjectX500Principal.name.replace(",", ", "))
        // Each certificate is verified against the key of the next one in the chain; verify throws
        // on a mismatch.
        chain.zipWithNext().forEach { (certificate, issuer) -> certificate.verify(issuer.publicKey) }

        // The revocation names the node certificate by its serial number, with KEY_COMPROMISE as
        // the reason.
        val submission = CertificateRevocationRequestSubmission(chain.first().serialNumber, null, null, CRLReason.KEY_COMPROMISE, "Alpha")
        val (status, id) = http("POST", "http://localhost:${scheduledIm.http}/certificate-revocation-request", submission.serialize().bytes)
        assertEquals(200, status, String(id))
        // Polls until a CRL that lists the serial is served, then checks that the doorman
        // certificate's key signed it.
        val crl = eventually("the revocation in the CRL") { crl(scheduledIm)?.takeIf { it.getRevokedCertificate(chain.first().serialNumber) != null } }
        crl.verify(chain[1].publicKey)
    }

    @Test
    fun `the parameters set at the Network Map and the map are signed on the schedule, and the map is served to nodes`() {
        scheduled
        val signedMap = eventually("the signed network map") {
            // Polls until the Network Map serves a map at all, that is, until the Signer has
            // signed one.
            http("GET", "http://localhost:${scheduledNm.http}/network-map").takeIf { it.first == 200 }?.second?.deserialize<SignedDataWithCert<NetworkMap>>()
        }
        // The signer's copy of the sample ca.jks gives the networkmap certificate expected in both
        // signatures.
        val networkMapCertificate = X509KeyStore.fromFile(scheduled.dir.resolve("ca.jks"), "password").internal.getCertificate("networkmap")
        assertEquals(networkMapCertificate, signedMap.sig.by)
        // verified() checks the signature before the parameters hash is read; that hash then names
        // the parameters to fetch.
        val (status, parameters) = http("GET", "http://localhost:${scheduledNm.http}/network-map/network-parameters/${signedMap.verified().networkParameterHash}")
        assertEquals(200, status)
        val signedParameters = parameters.deserialize<SignedDataWithCert<NetworkParameters>>()
        // This is the maxMessageSize from network-parameters.conf, so the served parameters are
        // the ones set before start.
        assertEquals(10485760, signedParameters.verified().maxMessageSize)
        assertEquals(networkMapCertificate, signedParameters.sig.by)
        // The task's client to the Network Map outlives the signing, so later runs still ask for a map to sign.
        eventually("the network map task running after the signing") {
            // Everything after the first success line is split on the request line. For example,
            // "… Req … Req …" yields 3 parts, so a size above 2 means at least two requests after
            // the signing. Before any success, substringAfter returns "" and the split gives 1
            // part.
            opsLog(scheduled).substringAfter("Successfully signed and persisted network map", "").split("Requesting latest unsigned network map").size.takeIf { it > 2 }
        }
    }

    @Test
    fun `a signer whose service is down reports it and keeps its schedule`() {
        scheduled
        eventually("three runs of the signer whose service is down") {
            // A size above 3 means the disconnected message for task down appears at least three
            // times.
            opsLog(scheduled).split("client currently disconnected, task:down").size.takeIf { it > 3 }
        }
    }

    @Test
    fun `the shell views the signers and runs one`() {
        scheduled
        ShellSession(scheduled.port, "admin", "admin").use { shell ->
            val table = shell.send("view signers", "%")
            // The table must name the signers, including down, and show the 1s interval.
            listOf("csr", "crl", "networkmap", "down", "every 1s").forEach { assertTrue(table.contains(it), table) }
            shell.send("run signer name: crl", "Exit")
            shell.send("1", "Successfully signed and persisted the Certificate Revocation List")
            shell.send("3", "%")
        }
    }

    @Test
    fun `the admin RPC lists the signers, signs on request and refuses material that changed`() {
        // Touching manual starts its Identity Manager, Network Map and signer before the client
        // connects.
        SignerClientV1(InetSocketAddress("localhost", manual.port), jacksonObjectMapper().findAndRegisterModules(), testLogger).use { client ->
            client.connect()
            client.waitForConnection().get()
            // These are the four signers from the manual config, each expected with false as its
            // first field.
            assertEquals(setOf(SigningProcessJson(false, "csr", SigningType.CSR), SigningProcessJson(false, "crl", SigningType.CRL),
                    SigningProcessJson(false, "networkparameters", SigningType.NETWORK_PARAMETERS), SigningProcessJson(false, "networkmap", SigningType.NETWORK_MAP)),
                    client.getAllSigners(DEV_VALID_TOKEN).signingProcesses.toSet())

            // The first parameters have no update to carry their hash; their JSON view carries it. The map waits for them.
            val parametersHash = eventually("the unsigned parameters") { client.getUnsignedNetworkParameters(DEV_VALID_TOKEN, 1).networkParameters?.networkParametersHash }
            assertEquals("", client.signNetworkParameters(DEV_VALID_TOKEN, 1, parametersHash).asyncRequestId)
            val networkMapHash = eventually("the unsigned network map") { client.getUnsignedNetworkMap(DEV_VALID_TOKEN, 1).networkMap?.networkMapHash }
            assertEquals("", client.signNetworkMap(DEV_VALID_TOKEN, 1, networkMapHash).asyncRequestId)
            eventually("the signed map served") {
                // Polls until the served map's raw hash equals the hash just signed, so the
                // signature has reached the Network Map.
                http("GET", "http://localhost:${manualNm.http}/network-map").takeIf { it.first == 200 }?.second?.deserialize<SignedDataWithCert<NetworkMap>>()?.takeIf { it.raw.hash.toString() == networkMapHash }
            }
            // Once the map is signed, the same hash no longer matches unsigned material, so a
            // second request is refused with the concurrent-change code.
            val stale = assertThrows(RpcServerException::class.java) { client.signNetworkMap(DEV_VALID_TOKEN, 1, networkMapHash) }
            assertEquals(AdminRpcErrors.SIGNER_SIGNABLE_MATERIAL_CONCURRENT_CHANGE, stale.code)

            val requestId = submitCsr(manualIm, CordaX500Name("Beta", "London", "GB"))
            // Polls until the Signer lists the approved request before asking it to sign that
            // request.
            eventually("the approved request") { client.getCertificateSigningRequests(DEV_VALID_TOKEN).requests?.takeIf { it.any { it.requestId == requestId } } }
            // An empty map of async ids is the expected result, and the node can then fetch its
            // certificate.
            assertEquals(emptyMap<String, String>(), client.signCertificateSigningRequests(DEV_VALID_TOKEN, listOf(requestId)).asyncRequestIds)
            assertEquals(CordaX500Name("Beta", "London", "GB"), CordaX500Name.build(certificates(manualIm, requestId).first().subjectX500Principal))

            val crlHash = client.getCertificateRevocationList(DEV_VALID_TOKEN).crlHash
            client.signCertificateRevocationList(DEV_VALID_TOKEN, crlHash)
            // Signing again with the same CRL hash is refused, like the repeated map signing
            // above.
            val refused = assertThrows(RpcServerException::class.java) { client.signCertificateRevocationList(DEV_VALID_TOKEN, crlHash) }
            assertEquals(AdminRpcErrors.SIGNER_SIGNABLE_MATERIAL_CONCURRENT_CHANGE, refused.code)
        }
    }

    @Test
    fun `a CA plugin named in the config signs a request that it first answers as pending, beside another plugin class of the same jar`() {
        // This test starts its own Identity Manager and signer; the signer's directory gets no
        // sample key stores, and its signers name plugins instead of signing keys.
        val im = startIm("im-for-plugin-signer")
        val admin = freePort()
        val dir = Files.createTempDirectory("plugin-signer")
        // An empty jar file is written so that the pluginJar setting names a file that exists.
        JarOutputStream(Files.newOutputStream(dir.resolve("plugin.jar"))).close()
        ServiceProcess.writeConfig(dir, "signer.conf", """
            adminListener { port = $admin }
            authServiceConfig { disableAuthentication = true }
            signers { csr { type = CSR, validDays = 30, schedule { interval = 1s }, plugin { pluginJar = plugin.jar, pluginClass = ${DelayedCaPlugin::class.java.name} }
                            serviceLocation = [{ host = localhost, port = ${im.issuance}, timeout = 5000 }] }
                      nm { type = NETWORK_MAP, schedule { interval = 1s }, plugin { pluginJar = plugin.jar, pluginClass = ${FailingNonCaPlugin::class.java.name} }
                           serviceLocation = [{ host = localhost, port = ${freePort()}, timeout = 300 }] } }
        """.trimIndent())
        // This signer is added to running too, so @AfterAll closes it.
        running += ServiceProcess("com.r3.enm.services.signer.MainKt", dir, "-f", "signer.conf").awaitPort(admin)
        val chain = certificates(im, submitCsr(im, CordaX500Name("Gamma", "London", "GB")))
        // The issuer is the plugin's own CA, so the pending-then-completed plugin path produced
        // the certificate.
        assertEquals("CN=Plugin CA, O=Example, L=London, C=GB", chain[1].subjectX500Principal.name.replace(",", ", "))
    }

    @Test
    fun `a doorman key provisioned in a stand-in HSM signs the requests that the node then gets`() {
        hsm
        val chain = certificates(hsmIm, submitCsr(hsmIm, CordaX500Name("Delta", "London", "GB")))
        val sampleKeys = X509KeyStore.fromFile(hsm.dir.resolve("ca.jks"), "password").internal
        // The chain after the node certificate must equal the sample doorman and root
        // certificates, taken from the global certificate store.
        assertEquals(listOf(sampleKeys.getCertificate("doorman"), sampleKeys.getCertificate("root")), chain.drop(1))
        chain.zipWithNext().forEach { (certificate, issuer) -> certificate.verify(issuer.publicKey) }
    }

    @Test
    fun `a network map key in an HSM with its own certificate store signs the network map`() {
        hsm
        val signed = eventually("the signed network map") {
            http("GET", "http://localhost:${hsmNm.http}/network-map").takeIf { it.first == 200 }?.second?.deserialize<SignedDataWithCert<NetworkMap>>()
        }
        val sampleKeys = X509KeyStore.fromFile(hsm.dir.resolve("ca.jks"), "password").internal
        assertEquals(sampleKeys.getCertificate("networkmap"), signed.sig.by)
        // The parent chain is exactly the root, taken from the certificate store configured for
        // the Luna key.
        assertEquals(sampleKeys.getCertificate("root"), signed.sig.parentCertsChain.single())
    }
}

/**
 * A CA plugin for the Signer: it answers each request as pending, then signs it with its own CA
 * when asked for the request's status.
 */
class DelayedCaPlugin : CASigningPlugin {
    /**
     * Each plugin instance makes its own CA key and self-signed certificate.
     */
    private val caKey = Crypto.generateKeyPair(Crypto.ECDSA_SECP256R1_SHA256)
    private val ca = X509Utilities.createSelfSignedCACertificate(X500Principal("CN=Plugin CA, O=Example, L=London, C=GB"), caKey)
    /**
     * Maps each returned request id to its CSR, shared between the submit and check calls.
     */
    private val submitted = ConcurrentHashMap<String, CertificateSigningRequest>()

    override fun start() = Unit

    /**
     * The request is answered as PENDING under the id "delayed-" plus the CSR's request id, and
     * the CSR is stored under that id.
     */
    override fun submitCSR(csr: CertificateSigningRequest) = CSRResponse(SigningStatus.PENDING, null, "delayed-${csr.requestId}").also { submitted[it.requestId!!] = csr }

    /**
     * Unknown ids give null. A known id gets a NODE_CA certificate for the CSR's legal name and
     * public key, valid from now for 30 days within the CA's window, with the chain ending at the
     * CA.
     */
    override fun checkCSRSubmissionStatus(requestId: String) = submitted[requestId]?.let { csr ->
        val certificate = X509Utilities.createCertificate(CertificateType.NODE_CA, ca.subjectX500Principal, ca.publicKey, JcaContentSignerBuilder("SHA256withECDSA").build(caKey.private),
                csr.legalName.x500Principal, Crypto.toSupportedPublicKey(csr.pkcS10CertificationRequest.subjectPublicKeyInfo),
                X509Utilities.getCertificateValidityWindow(Duration.ZERO, Duration.ofDays(30), ca))
        CSRResponse(SigningStatus.COMPLETED, CSRSigningData(X509Utilities.buildCertPath(certificate, listOf(ca)), "plugin"))
    }

    /**
     * CRL signing always fails, and no CRL status is ever found.
     */
    override fun submitCRL(currentCRL: X509CRL?, revocationRequests: Set<CertificateRevocationRequest>) = CRLResponse(SigningStatus.FAILED, null)

    override fun checkCRLSubmissionStatus(requestId: String): CRLResponse? = null
}

/** A non-CA plugin for the Signer that fails every request. */
class FailingNonCaPlugin : NonCASigningPlugin {
    override fun start() = Unit
    /**
     * Every submission gets a FAILED status with no data, and every status check returns null.
     */
    override fun submitNetworkMap(networkMap: NetworkMap, networkId: String) = NetworkMapResponse(SigningStatus.FAILED, null)
    override fun checkNetworkMapSubmissionStatus(requestId: String): NetworkMapResponse? = null
    override fun submitNetworkParameters(networkParameters: UnsignedNetworkParametersData, networkId: String) = NetworkParametersResponse(SigningStatus.FAILED, null)
    override fun checkNetworkParametersSubmissionStatus(requestId: String): NetworkParametersResponse? = null
}
