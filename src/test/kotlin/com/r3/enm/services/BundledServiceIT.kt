/*
 * Runs the bundled launcher jar as a separate process in temp directories and checks how it
 * chooses the services to start. From a single config file and no -S it deduces the Identity
 * Manager; -S names a service explicitly; -S ZONE_SERVICE takes the Zone's database and listener
 * settings as command-line options. A count of -S options that differs from the count of -f files
 * stops it with exit code 1. Each process is closed by use at the end of its block.
 */
package com.r3.enm.services

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.r3.enm.admin.api.model.Subzone
import com.r3.enm.admin.client.ZoneServiceClientV1
import com.r3.enm.admin.server.BuildAuthenticationClients.DEV_VALID_TOKEN
import com.r3.enm.testing.ServiceProcess
import com.r3.enm.testing.freePort
import com.r3.enm.testing.testLogger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path

/**
 * The bundled launcher started from bundled.jar, as its start command starts it.
 */
class BundledServiceIT {
    /**
     * Migration is on, so a new H2 file database gets its schema when the service starts.
     */
    private val database = "database { driverClassName = org.h2.Driver, url = \"jdbc:h2:file:./db\", user = sa, password = \"\", runMigration = true }"

    private fun bundled(dir: Path, vararg args: String) = ServiceProcess(ServiceProcess.jar("bundled.jar"), dir, *args)

    @Test
    fun `the Identity Manager is deduced from its single config file, and -S NETWORK_MAP starts the Network Map`() {
        val http = freePort()
        val im = Files.createTempDirectory("bundled-im")
        ServiceProcess.writeConfig(im, "identitymanager.conf", """
            address = "localhost:$http"
            $database
            workflows { issuance { type = ISSUANCE, updateInterval = 5000, enmListener { port = ${freePort()} }, plugin { pluginClass = com.r3.enmplugins.approveall.ApproveAll } } }
        """)
        // No -S, so the launcher has to infer the service from the one file and says so in its
        // output.
        bundled(im, "-f", "identitymanager.conf").use {
            // Waiting for the HTTP port shows the service got past start-up.
            it.awaitPort(http)
            assertTrue(it.output.readText().contains("Deduced Identity Manager"), it.output.readText())
        }

        val nmHttp = freePort()
        val nm = Files.createTempDirectory("bundled-nm")
        ServiceProcess.writeConfig(nm, "nm.conf", "address = \"localhost:$nmHttp\"\n$database\npollingInterval = 1000\nenmListener { port = ${freePort()} }\ncheckRevocation = false")
        bundled(nm, "-S", "NETWORK_MAP", "-f", "nm.conf").use { it.awaitPort(nmHttp) }
    }

    @Test
    fun `-S ZONE_SERVICE starts the Zone with the Zone's own options, and it answers its admin RPC`() {
        val admin = freePort()
        // The Zone's listener ports and database come from options.
        bundled(Files.createTempDirectory("bundled-zone"), "-S", "ZONE_SERVICE", "-f", "zone.txt", "--enm-listener-port", "${freePort()}",
                "--admin-listener-port", "$admin", "--driver-class-name", "org.h2.Driver", "--url", "jdbc:h2:file:./zone", "--user", "sa", "--password", "",
                "--run-migration", "--disable-authentication").use {
            it.awaitPort(admin)
            ZoneServiceClientV1(InetSocketAddress("localhost", admin), jacksonObjectMapper(), testLogger).use { client ->
                client.connect()
                client.waitForConnection().get()
                // A new Zone database has no subzones.
                assertEquals(emptyList<Subzone>(), client.getAllSubzones(DEV_VALID_TOKEN).subzones)
            }
        }
    }

    @Test
    fun `a count of services that does not match the count of config files is refused`() {
        val dir = Files.createTempDirectory("bundled-mismatch")
        ServiceProcess.writeConfig(dir, "a.conf", "")
        // Two services but one config file.
        bundled(dir, "-S", "IDENTITY_MANAGER", "-S", "NETWORK_MAP", "-f", "a.conf").use {
            assertEquals(1, it.awaitExit())
            assertTrue(it.output.readText().contains("Number of provided services must match number of provided config files"), it.output.readText())
        }
    }
}
