package com.r3.enm.services

import com.r3.enm.testing.ServiceProcess
import com.r3.enm.testing.freePort
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path

/**
 * The bundled launcher started from bundled.jar, as its start command starts it.
 */
class BundledServiceIT {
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
        bundled(im, "-f", "identitymanager.conf").use {
            it.awaitPort(http)
            assertTrue(it.output.readText().contains("Deduced Identity Manager"), it.output.readText())
        }

        val nmHttp = freePort()
        val nm = Files.createTempDirectory("bundled-nm")
        ServiceProcess.writeConfig(nm, "nm.conf", "address = \"localhost:$nmHttp\"\n$database\npollingInterval = 1000\nenmListener { port = ${freePort()} }\ncheckRevocation = false")
        bundled(nm, "-S", "NETWORK_MAP", "-f", "nm.conf").use { it.awaitPort(nmHttp) }
    }

    @Test
    fun `a count of services that does not match the count of config files is refused`() {
        val dir = Files.createTempDirectory("bundled-mismatch")
        ServiceProcess.writeConfig(dir, "a.conf", "")
        bundled(dir, "-S", "IDENTITY_MANAGER", "-S", "NETWORK_MAP", "-f", "a.conf").use {
            assertEquals(1, it.awaitExit())
            assertTrue(it.output.readText().contains("Number of provided services must match number of provided config files"), it.output.readText())
        }
    }
}
