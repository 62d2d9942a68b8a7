/*
 * Starts the Zone service and the sample admin client as separate processes and checks what the
 * client prints. First it prepares a working directory with a JKS key store made by `keytool` and
 * a one-class plugin jar made by `javac` and `jar`. The Zone then runs with an H2 file database,
 * migration on and authentication off. The client is given the Zone's admin port and must exit
 * with code 0 after printing both expected responses.
 */
package com.r3.enm.admin.client.samples

import com.r3.enm.testing.ServiceProcess
import com.r3.enm.testing.freePort
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * The sample admin client run from its main against a Zone with authentication disabled.
 */
class DummyZoneServiceClientTest {
    /**
     * The tools come from the running JVM's `java.home`. Output goes to this process's console.
     * Kotlin's `check` throws `IllegalStateException` on a non-zero exit code.
     */
    private fun run(dir: Path, tool: String, vararg args: String) =
            check(ProcessBuilder(listOf(File(System.getProperty("java.home"), "bin/$tool").path) + args).directory(dir.toFile()).inheritIO().start().waitFor() == 0)

    @Test
    fun `the sample client uploads its configs and prints what the Zone returns`() {
        // The Zone checks the key store and the workflow plugin that the sample configs name.
        val zoneDir = Files.createTempDirectory("sample-zone")
        // The key store file name, passwords and alias must be the ones the sample configs name.
        run(zoneDir, "keytool", "-genkeypair", "-keystore", "examplelocation", "-storetype", "jks", "-storepass", "examplepassword",
                "-alias", "examplealias", "-keypass", "examplekeypassword", "-keyalg", "EC", "-dname", "CN=Example")
        // A minimal empty class is enough to give the plugin jar its name and content.
        ServiceProcess.writeConfig(Files.createDirectories(zoneDir.resolve("src/com/r3")), "plugin.java", "package com.r3; public class plugin {}")
        run(zoneDir, "javac", "-d", "classes", "src/com/r3/plugin.java")
        // The jar is built inside `plugins`, and `-C ../classes .` packs the compiled classes from
        // the sibling directory.
        run(Files.createDirectories(zoneDir.resolve("plugins")), "jar", "cf", "workflowPluginExample.jar", "-C", "../classes", ".")
        val (enm, admin) = freePort() to freePort()
        // `awaitPort(admin)` waits on the admin port before the client starts, and `use` stops the
        // Zone afterwards. The empty string is the H2 password for user `sa`.
        ServiceProcess("com.r3.enm.services.zone.MainKt", zoneDir, "--enm-listener-port", "$enm", "--admin-listener-port", "$admin",
                "--driver-class-name", "org.h2.Driver", "--url", "jdbc:h2:file:./zone", "--user", "sa", "--password", "",
                "--run-migration", "--disable-authentication").awaitPort(admin).use {
            ServiceProcess("com.r3.enm.admin.client.samples.DummyZoneServiceClientKt", Files.createTempDirectory("sample-client"), "$admin").use { client ->
                assertEquals(0, client.awaitExit(), client.output.readText())
                val output = client.output.readText()
                assertTrue(output.contains("Response = CreateSubzoneResponseV1(subZoneId="), output)
                // The second response must echo back the Identity Manager config the client
                // uploaded.
                assertTrue(output.contains("Response = GetIdentityManagerConfigResponseV1(identityManagerConfig=address = \"identitymanager.net:10000\""), output)
            }
        }
    }
}
