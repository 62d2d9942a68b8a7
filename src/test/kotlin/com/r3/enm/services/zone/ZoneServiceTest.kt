/*
 * Runs the Zone service as a separate process from its main class, with an H2 file database, and
 * drives it through two clients: the admin RPC client for configs, subzones and addresses, and the
 * Zone socket client acting as an angel that fetches configuration and network parameters. One
 * shared Zone is started on first use, with migration on and authentication off. Each process or
 * server a test starts is added to running, and stop closes them all after the last test. Two
 * tests start their own Zone, one backed by an auth server and one without migration, to check the
 * refusals.
 */
package com.r3.enm.services.zone

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.admin.api.model.LabelData
import com.r3.enm.admin.api.model.Subzone
import com.r3.enm.admin.client.RpcServerException
import com.r3.enm.admin.client.ZoneServiceClientV1
import com.r3.enm.admin.server.BuildAuthenticationClients.DEV_VALID_TOKEN
import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.corewrapper.sockets.getWithTimeout
import com.r3.enm.model.ConfigurationStatus
import com.r3.enm.servicesclients.zone.ZoneServiceClient
import com.r3.enm.testing.ServiceProcess
import com.r3.enm.testing.freePort
import com.r3.enm.testing.testLogger
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import standin.auth.AuthServiceStandIn
import java.net.InetSocketAddress
import java.nio.file.Files

/**
 * Zone services started from their main, as their start command starts them, used by an operator
 * over the admin RPC and by an angel over the Zone's socket.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ZoneServiceTest {
    /**
     * Each process and server the tests start, closed in insertion order by stop; anything started
     * elsewhere and not added here stays running after the tests.
     */
    private val running = mutableListOf<AutoCloseable>()

    /**
     * The two listener ports of one Zone process: enm is passed as the ENM listener port that
     * angel connects to, and admin is the port the admin RPC client uses.
     */
    private class Zone(val enm: Int, val admin: Int)

    /**
     * Builds the command line shared by every Zone process: the main class, a new temporary
     * directory named after name, both ports and an H2 file URL with empty password, followed by
     * the extra options.
     */
    private fun process(name: String, zone: Zone, vararg options: String) = ServiceProcess("com.r3.enm.services.zone.MainKt", Files.createTempDirectory(name),
            "--enm-listener-port", "${zone.enm}", "--admin-listener-port", "${zone.admin}", "--driver-class-name", "org.h2.Driver",
            "--url", "jdbc:h2:file:./zone", "--user", "sa", "--password", "", *options)

    /**
     * Takes two free ports and always adds --run-migration, since the last test shows a new
     * database is refused without it; awaitPort is called on the admin port and its result is
     * registered in running before the Zone is returned.
     */
    private fun start(name: String, vararg options: String): Zone =
            Zone(freePort(), freePort()).also { running += process(name, it, "--run-migration", *options).awaitPort(it.admin) }

    /**
     * The Zone most tests share, started on first access and then reused, so configs and subzones
     * written by one test are still there for later tests; authentication is disabled for it.
     */
    private val zone by lazy { start("zone", "--disable-authentication") }

    /**
     * A non-static AfterAll method is allowed here because the class uses the PER_CLASS lifecycle.
     */
    @AfterAll
    fun stop() = running.forEach { it.close() }

    /**
     * Opens a new admin RPC connection for each call, waits for it, runs block with the client as
     * receiver and closes it through use, even when block throws, as an assertThrows inside it may
     * expect.
     */
    private fun <T> admin(zone: Zone, block: ZoneServiceClientV1.() -> T): T =
            ZoneServiceClientV1(InetSocketAddress("localhost", zone.admin), jacksonObjectMapper(), testLogger).use {
                it.connect()
                it.waitForConnection().get()
                it.block()
            }

    /**
     * Same pattern over the Zone socket protocol, always against the shared zone's enm port.
     */
    private fun <T> angel(block: ZoneServiceClient.() -> T): T =
            ZoneServiceClient(InetSocketAddress("localhost", zone.enm), SocketConfig(), testLogger).use {
                it.connect()
                it.waitForConnection().get()
                it.block()
            }

    /**
     * Identity Manager config used as upload content; the tests only read its address back.
     */
    private val imConfig = """
        address = "localhost:10000"
        database { driverClassName = org.h2.Driver, url = "jdbc:h2:file:./identitymanager-db", user = sa, password = "db-secret", runMigration = true }
        workflows {
            issuance { type = ISSUANCE, updateInterval = 5000, enmListener { port = 10001 }, plugin { pluginClass = com.r3.enmplugins.approveall.ApproveAll } }
            revocation { type = REVOCATION, crlCacheTimeout = 5000, crlFiles = [], enmListener { port = 10002 }, plugin { pluginClass = com.r3.enmplugins.approveall.ApproveAll } }
        }
    """

    /**
     * Network map config for a subzone: port 20000 gives address localhost:20000 and an ENM
     * listener on 20001, the same address the test passes to createSubzone.
     */
    private fun networkMapConfig(port: Int) = """
        address = "localhost:$port"
        database { driverClassName = org.h2.Driver, url = "jdbc:h2:file:./networkmap-db", user = sa, password = "db-secret" }
        pollingInterval = 10000
        enmListener { port = ${port + 1} }
        identityManager { host = localhost, port = 10001 }
    """

    /**
     * Network parameters in which only the minimum platform version changes, so reading that value
     * back shows which version was stored.
     */
    private fun networkParameters(minimumPlatformVersion: Int) =
            "minimumPlatformVersion = $minimumPlatformVersion, notaries = [], maxMessageSize = 10485760, maxTransactionSize = 10485760"

    /**
     * Reads minimumPlatformVersion from returned config text; if the key is missing, getInt throws
     * and the test fails.
     */
    private fun minimumPlatformVersion(text: String?) = ConfigFactory.parseString(text).getInt("minimumPlatformVersion")

    @Test
    fun `an Identity Manager config is uploaded and read back with its status, and a malformed one is refused with the config error`() = admin(zone) {
        // The zone token from the upload must match the token on the read-back.
        val token = updateIdentityManagerConfig(DEV_VALID_TOKEN, imConfig).zoneToken
        val readBack = getIdentityManagerConfigAndStatus(DEV_VALID_TOKEN)
        assertEquals(token, readBack.zoneToken)
        assertEquals("localhost:10000", ConfigFactory.parseString(readBack.identityManagerConfig).getString("address"))
        // No angel has asked for it yet.
        assertNull(readBack.identityManagerConfigStatus)

        // A config whose workflows key is a plain number must be refused, and the error message
        // must name workflows.
        val error = assertThrows<RpcServerException> { updateIdentityManagerConfig(DEV_VALID_TOKEN, "address = \"localhost:10000\"\nworkflows = 5") }
        assertEquals(AdminRpcErrors.ZONE_SERVICE_CONFIG_PARSING_FAILED, error.code)
        assertTrue(error.message!!.contains("workflows"), error.message)
    }

    @Test
    fun `a config text that does not parse or resolve is refused with the config parsing error`() = admin(zone) {
        // One text with a syntax error and one with a substitution to a key that does not exist;
        // the escaped dollar stops Kotlin interpolation so the Zone gets the literal HOCON
        // substitution.
        for (text in listOf("address = {", "address = \${missing}")) {
            assertEquals(AdminRpcErrors.ZONE_SERVICE_CONFIG_PARSING_FAILED, assertThrows<RpcServerException> { updateSignerConfig(DEV_VALID_TOKEN, text) }.code, text)
        }
    }

    @Test
    fun `a subzone is created, listed, and its label data and network parameters are updated and read back`() = admin(zone) {
        val networkMap = InetSocketAddress("localhost", 20000)
        // The returned subzone id is used for every later call, and the listing must hold a
        // Subzone with that id, the same network map address and the same label.
        val created = createSubzone(DEV_VALID_TOKEN, networkMap, networkMapConfig(20000), networkParameters(4), LabelData("Subzone A", "#00ff00"))
        val id = created.subZoneId
        assertNotNull(created.zoneToken)
        assertTrue(getAllSubzones(DEV_VALID_TOKEN).subzones.contains(Subzone(id, networkMap, LabelData("Subzone A", "#00ff00"))))
        assertEquals(networkMap, getServicesAddresses(DEV_VALID_TOKEN, id).networkMap)
        assertEquals("localhost:20000", ConfigFactory.parseString(getNetworkMapConfig(DEV_VALID_TOKEN, id).networkMapConfig).getString("address"))
        assertEquals(4, minimumPlatformVersion(getNetworkParameters(DEV_VALID_TOKEN, id).networkParameters))

        // Updating to version 5 and reading 5 back shows the new parameters replaced the original
        // 4.
        updateSubzoneLabelData(DEV_VALID_TOKEN, id, LabelData("Subzone B", "#0000ff"))
        assertEquals(LabelData("Subzone B", "#0000ff"), getSubzoneLabelData(DEV_VALID_TOKEN, id).labelData)
        updateNetworkParameters(DEV_VALID_TOKEN, id, networkParameters(5))
        assertEquals(5, minimumPlatformVersion(getNetworkParameters(DEV_VALID_TOKEN, id).networkParameters))
    }

    @Test
    fun `the Signer config and address and the signing-plugin service addresses are saved and returned`() = admin(zone) {
        // The Zone checks that the key store file exists.
        val keyStore = Files.createTempFile("signer", ".jks").toString().replace("\\", "/")
        // The key store path goes into a quoted HOCON string, so its backslashes were turned into
        // forward slashes, because a backslash there would begin an escape.
        val signerConfig = """
            shell { sshdPort = 10009, user = admin, password = admin }
            signingKeys { key1 { type = LOCAL, alias = "signing-key", keyStore { file = "$keyStore", password = "store-secret" } } }
            signers { csr { type = CSR, signingKeyAlias = key1, serviceLocation = [ { host = localhost, port = 10001 } ], validDays = 365, crlDistributionPoint = "http://localhost:10000/certificate-revocation-list/doorman" } }
        """
        val token = updateSignerConfig(DEV_VALID_TOKEN, signerConfig).zoneToken
        val readBack = getSignerConfig(DEV_VALID_TOKEN)
        assertEquals(token, readBack.zoneToken)
        assertEquals(365, ConfigFactory.parseString(readBack.signerConfig).getInt("signers.csr.validDays"))

        // Each address is set by its own call and all are read back by one getServicesAddresses
        // call without a subzone id; ports 30000 to 30002 tell them apart, and it?.port allows an
        // address that was not set.
        updateSignerAddress(DEV_VALID_TOKEN, InetSocketAddress("localhost", 30000))
        updateCaSmrAddress(DEV_VALID_TOKEN, InetSocketAddress("localhost", 30001))
        updateNonCaSmrAddress(DEV_VALID_TOKEN, InetSocketAddress("localhost", 30002))
        val addresses = getServicesAddresses(DEV_VALID_TOKEN)
        assertEquals(listOf(30000, 30001, 30002), listOf(addresses.signer, addresses.smrCa, addresses.smrNonCa).map { it?.port })
    }

    @Test
    fun `an angel gets its config once, reports it deployed, and gets the subzone's network parameters or none`() {
        // Destructures the result into subzone id and zone token; the second subzone has null
        // network parameters, for the final check.
        val (id, token) = admin(zone) { createSubzone(DEV_VALID_TOKEN, InetSocketAddress("localhost", 20010), networkMapConfig(20010), networkParameters(4)) }
        val withoutParameters = admin(zone) { createSubzone(DEV_VALID_TOKEN, InetSocketAddress("localhost", 20020), networkMapConfig(20020), null) }.zoneToken
        angel {
            // The first request with the subzone's token returns that subzone's network map
            // config.
            val config = requestNewServiceConfiguration(token!!).getWithTimeout()!!
            assertEquals("localhost:20010", ConfigFactory.parseString(config.config).getString("address"))
            // The admin side shows NOT_DEPLOYED before the angel reports; admin opens its own
            // connection while the angel connection stays open.
            assertEquals(ConfigurationStatus.NOT_DEPLOYED.name, admin(zone) { getNetworkMapConfigAndStatus(DEV_VALID_TOKEN, id).networkMapConfigStatus })

            updateConfigDeploymentStatus(config.configId!!, token, ConfigurationStatus.DEPLOYED)
            // The status update has no reply: the next request is answered after it is stored.
            assertNull(requestNewServiceConfiguration(token).getWithTimeout()!!.config)
            // After the report, the admin side shows DEPLOYED.
            assertEquals(ConfigurationStatus.DEPLOYED.name, admin(zone) { getNetworkMapConfigAndStatus(DEV_VALID_TOKEN, id).networkMapConfigStatus })

            // A subzone created without parameters gives a reply with null config instead of an
            // error.
            assertEquals(4, minimumPlatformVersion(requestNetworkParameters(token).getWithTimeout()!!.config))
            assertNull(requestNetworkParameters(withoutParameters!!).getWithTimeout()!!.config)
        }
    }

    @Test
    fun `with the auth service, a user without the permission is refused`() {
        // Permissions per user under global: reader holds only the IM config read permission,
        // writer only the IM config update permission.
        val auth = AuthServiceStandIn(mapOf("reader" to mapOf("global" to setOf("CENM/Zone/GetImConfig")),
                "writer" to mapOf("global" to setOf("CENM/Zone/UpdateImConfig"))))
        running += auth
        // Writes the auth server's trust store, which the Zone is given through
        // --auth-trust-store-location with the same password.
        val trustStore = Files.createTempDirectory("zone-auth").resolve("auth-trust.p12").also { auth.writeTrustStore(it, "trustpass") }
        // Started through start, so migration runs, but without --disable-authentication, so each
        // call is checked against the auth server.
        val secured = start("zone-auth", "--auth-host", "localhost", "--auth-port", "${auth.port}", "--auth-trust-store-location", "$trustStore",
                "--auth-trust-store-password", "trustpass", "--auth-issuer", auth.issuer)
        admin(secured) {
            // A reader token is refused with AUTHORISATION_ERROR, while the writer's upload of the
            // same config succeeds and returns a zone token.
            val error = assertThrows<RpcServerException> { updateIdentityManagerConfig(auth.issueToken("reader"), imConfig) }
            assertEquals(AdminRpcErrors.AUTHORISATION_ERROR, error.code)
            assertNotEquals("", updateIdentityManagerConfig(auth.issueToken("writer"), imConfig).zoneToken)
        }
    }

    @Test
    fun `without --run-migration a new database is refused and the Zone stops`() {
        // Calls process directly instead of start, so --run-migration is missing; use closes the
        // process even if an assertion fails.
        process("zone-no-migration", Zone(freePort(), freePort()), "--disable-authentication").use {
            // Expects exit code 1 and output naming the migrations still to apply.
            assertEquals(1, it.awaitExit())
            assertTrue(it.output.readText().contains("still to be applied"), it.output.readText())
        }
    }
}
