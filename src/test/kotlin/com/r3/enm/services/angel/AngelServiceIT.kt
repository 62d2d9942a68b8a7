/*
 * Starts one Zone process from its main, then angel processes that poll it by token, write the
 * config they receive into the service's config file, run the service jar and report DEPLOYED or
 * DEPLOYMENT_FAILURE. The class is PER_CLASS, so the Zone, the Identity Manager angel and the list
 * of running processes are shared by all tests and closed once at the end. Configs are uploaded
 * through admin, which opens one client per call, and the tests poll the Zone's reported status
 * and the services' HTTP ports with eventually.
 */
package com.r3.enm.services.angel

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.r3.enm.admin.client.ZoneServiceClientV1
import com.r3.enm.admin.server.BuildAuthenticationClients.DEV_VALID_TOKEN
import com.r3.enm.testing.ServiceProcess
import com.r3.enm.testing.eventually
import com.r3.enm.testing.freePort
import com.r3.enm.testing.testLogger
import com.typesafe.config.ConfigFactory
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.node.NetworkParameters
import net.corda.core.serialization.deserialize
import net.corda.nodeapi.internal.network.NetworkMap
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path

/**
 * Angels started from angel.jar against a Zone started from its main; each angel runs the
 * service's runnable jar that `mvn package` made, as its start command does.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AngelServiceIT {
    /**
     * Every process started here, so that stop closes them all after the last test.
     */
    private val running = mutableListOf<ServiceProcess>()

    /**
     * enm is the port the angels poll; admin takes the admin RPC.
     */
    private class Zone(val enm: Int, val admin: Int)

    /**
     * Lazy, so the Zone starts once on first use, and only returns after its admin port accepts
     * connections.
     */
    private val zone by lazy {
        Zone(freePort(), freePort()).also {
            running += ServiceProcess("com.r3.enm.services.zone.MainKt", Files.createTempDirectory("angel-zone"),
                    "--enm-listener-port", "${it.enm}", "--admin-listener-port", "${it.admin}", "--driver-class-name", "org.h2.Driver",
                    "--url", "jdbc:h2:file:./zone", "--user", "sa", "--password", "", "--run-migration", "--disable-authentication").awaitPort(it.admin)
        }
    }

    @AfterAll
    fun stop() = running.forEach { it.close() }

    /**
     * A new client per call, connected and ready before block runs, then closed.
     */
    private fun <T> admin(block: ZoneServiceClientV1.() -> T): T =
            ZoneServiceClientV1(InetSocketAddress("localhost", zone.admin), jacksonObjectMapper(), testLogger).use {
                it.connect()
                it.waitForConnection().get()
                it.block()
            }

    /**
     * Each angel is added to running so stop closes it; the token ties it to one configuration in
     * the Zone, and --jar-name points at the packaged jar of the service to run.
     */
    private fun angel(dir: Path, token: String, service: String, jar: String, vararg options: String) =
            ServiceProcess(ServiceProcess.jar("angel.jar"), dir, "--zone-host", "localhost", "--zone-port", "${zone.enm}", "--token", token,
                    "--service", service, "--polling-interval", "1", "--jar-name", ServiceProcess.jar(jar), *options).also { running += it }


    /**
     * Error replies carry their body on errorStream, which can be null, so the body falls back to
     * an empty array.
     */
    private fun get(url: String): Pair<Int, ByteArray> = (URL(url).openConnection() as HttpURLConnection).run {
        responseCode to ((if (responseCode < 400) inputStream else errorStream)?.readBytes() ?: ByteArray(0))
    }

    private class Im(val http: Int, val issuance: Int, val revocation: Int)

    /**
     * Only updateInterval, the database path and runMigration vary between uploads; the tests read
     * updateInterval back from the written file to tell which config is in place.
     */
    private fun imConfig(im: Im, updateInterval: Int, database: String = "./identitymanager-db", runMigration: Boolean = true) = """
        address = "localhost:${im.http}"
        database { driverClassName = org.h2.Driver, url = "jdbc:h2:file:$database", user = sa, password = "", runMigration = $runMigration }
        workflows {
            issuance { type = ISSUANCE, updateInterval = $updateInterval, enmListener { port = ${im.issuance} }, plugin { pluginClass = com.r3.enmplugins.approveall.ApproveAll } }
            revocation { type = REVOCATION, crlCacheTimeout = 5000, crlFiles = [], enmListener { port = ${im.revocation} }, plugin { pluginClass = com.r3.enmplugins.approveall.ApproveAll } }
        }
    """

    /**
     * Fixed for the class, so every uploaded config keeps the same ports.
     */
    private val im = Im(freePort(), freePort(), freePort())
    private val imDir: Path = Files.createTempDirectory("angel-im")
    /**
     * The angel's own web service port, apart from the Identity Manager's HTTP port.
     */
    private val imWebPort = freePort()

    private fun imStatus() = admin { getIdentityManagerConfigAndStatus(DEV_VALID_TOKEN).identityManagerConfigStatus }

    /**
     * Parses the config file the angel writes, so it reflects the config last put in place.
     */
    private fun deployedIssuanceInterval() = ConfigFactory.parseFile(imDir.resolve("identitymanager.conf").toFile()).getInt("workflows.issuance.updateInterval")

    /** The token of the first Identity Manager config, and its angel once it reports the config deployed. */
    private val imAngel by lazy {
        // The first upload creates the Identity Manager config and returns the token the angel
        // polls with.
        val token = admin { updateIdentityManagerConfig(DEV_VALID_TOKEN, imConfig(im, 5000)).zoneToken }
        angel(imDir, token, "IDENTITY_MANAGER", "identitymanager.jar", "--webservice-host", "localhost", "--webservice-port", "$imWebPort")
        // Lazy, so both tests that need it share one angel, started by whichever runs first.
        eventually(seconds = 240, what = "the first config deployed") { imStatus()?.takeIf { it == "DEPLOYED" } }
    }

    @Test
    fun `an Identity Manager angel deploys each uploaded config, and rolls back one that does not start`() {
        imAngel
        assertEquals(5000, deployedIssuanceInterval())
        // The Identity Manager the angel started serves the nodes.
        assertEquals(404, eventually(seconds = 240, what = "the node-facing web service") { runCatching { get("http://localhost:${im.http}/certificate/unknown").first }.getOrNull() })

        // Same ports, interval 6000 instead of 5000.
        admin { updateIdentityManagerConfig(DEV_VALID_TOKEN, imConfig(im, 6000)) }
        // The file is written once the angel has taken the new config, before it reports on it.
        eventually(seconds = 240, what = "the second config written") { runCatching { deployedIssuanceInterval() }.getOrNull()?.takeIf { it == 6000 } }
        eventually(seconds = 240, what = "the second config deployed") { imStatus()?.takeIf { it == "DEPLOYED" } }
        // The angel keeps the config it replaced as identitymanager.conf_bak.
        assertTrue(Files.exists(imDir.resolve("identitymanager.conf_bak")))

        // A new database without migration is refused, so this Identity Manager exits at start.
        admin { updateIdentityManagerConfig(DEV_VALID_TOKEN, imConfig(im, 7000, "./other-db", runMigration = false)) }
        eventually(seconds = 240, what = "the failure reported") { imStatus()?.takeIf { it == "DEPLOYMENT_FAILURE" } }
        // After the failure the file is back at the last deployed config, 6000, not the 7000 that
        // failed.
        assertEquals(6000, deployedIssuanceInterval())
        // service-health answers 200 after the rollback.
        assertEquals(200, get("http://localhost:$imWebPort/angel/service-health").first)
    }

    @Test
    fun `the angel's web service answers for the managed service and for itself`() {
        imAngel
        assertEquals(200, get("http://localhost:$imWebPort/angel/service-health").first)
        val (code, body) = get("http://localhost:$imWebPort/angel/health")
        assertEquals(200, code)
        // The angel's own health report names the Zone Service it talks to.
        assertTrue(String(body).contains("Zone Service"), String(body))
    }

    @Test
    fun `a Network Map angel sets the subzone's parameters, then runs the Network Map`() {
        // Puts the sample key stores, ca.jks and trust.jks, in the angel's directory.
        val dir = ServiceProcess.withSampleKeyStores(Files.createTempDirectory("angel-nm"))
        val http = freePort()
        // The Zone checks the signing key store too, so its path is absolute.
        val config = """
            address = "localhost:$http"
            database { driverClassName = org.h2.Driver, url = "jdbc:h2:file:./networkmap-db", user = sa, password = "", runMigration = true }
            pollingInterval = 1000
            enmListener { port = ${freePort()} }
            checkRevocation = false
            localSigner { keyStore { file = "${dir.resolve("ca.jks").toString().replace("\\", "/")}", password = password }, keyAlias = networkmap, keyPassword = password, signInterval = 1000 }
        """
        // The parameters go to the Zone as text, separate from the Network Map config.
        val parameters = "minimumPlatformVersion = 5, notaries = [], maxMessageSize = 10485760, maxTransactionSize = 10485760"
        // Creating the subzone with a config gives it a zone token for the angel.
        val token = admin { createSubzone(DEV_VALID_TOKEN, InetSocketAddress("localhost", http), config, parameters).zoneToken!! }
        angel(dir, token, "NETWORK_MAP", "networkmap.jar", "--network-truststore", "trust.jks", "--truststore-password", "password", "--root-alias", "root")

        // Polls until the map endpoint answers 200 with a body that deserializes to a signed
        // network map and verifies.
        val map = eventually(seconds = 240, what = "the signed network map") {
            runCatching { get("http://localhost:$http/network-map") }.getOrNull()?.takeIf { it.first == 200 }?.second?.deserialize<SignedDataWithCert<NetworkMap>>()?.verified()
        }
        // The parameters are fetched by the hash the map carries; their minimum platform version 5
        // shows they are the subzone's own.
        val signed = get("http://localhost:$http/network-map/network-parameters/${map.networkParameterHash}").second
        assertEquals(5, signed.deserialize<SignedDataWithCert<NetworkParameters>>().verified().minimumPlatformVersion)
        // The angel has also written the subzone's parameters to a file in its directory.
        assertTrue(Files.exists(dir.resolve("network-parameters.conf")))
    }
}
