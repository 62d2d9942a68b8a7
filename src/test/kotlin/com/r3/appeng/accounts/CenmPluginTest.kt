/*
 * Packs the compiled plugin classes into a jar when the test runs, then checks that PF4J loads the
 * jar and exposes a PolicyBaseline extension. The jar is written to a temporary directory, and
 * DefaultPluginManager is pointed at that directory. The test loads and starts the plugins, reads
 * the extension's permission and role baselines, and then stops the plugins.
 */
package com.r3.appeng.accounts

import com.r3.appeng.accounts.cenm.CenmPlugin
import com.r3.appeng.accounts.policy.api.PolicyBaseline
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.pf4j.DefaultPluginManager
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream

class CenmPluginTest {
    @Test
    fun `the plugin is loaded by PF4J and its extension returns both baselines`(@TempDir dir: Path) {
        // Package the plugin as the auth service expects it: a jar with its descriptor, extension
        // index and classes.
        val classes = Paths.get(CenmPlugin::class.java.protectionDomain.codeSource.location.toURI())
        // Every entry is copied from the class output directory, so the descriptor and the
        // extension index must sit there too. The relative paths become the jar entry names.
        val entries = listOf("plugin.properties", "META-INF/extensions.idx") +
            Files.walk(classes.resolve("com/r3/appeng/accounts/cenm")).filter(Files::isRegularFile).map { classes.relativize(it).toString() }.toList()
        JarOutputStream(Files.newOutputStream(dir.resolve("cenm-plugin.jar"))).use { jar ->
            entries.forEach { jar.putNextEntry(JarEntry(it)); Files.copy(classes.resolve(it), jar); jar.closeEntry() }
        }
        // The plugin root is the temporary directory, so the only plugin the manager can find is
        // the jar just written.
        val pluginManager = DefaultPluginManager(dir)
        pluginManager.loadPlugins()
        pluginManager.startPlugins()

        // single() fails unless exactly one extension of this type is registered for the
        // cenm-baseline plugin.
        val baseline = pluginManager.getExtensions(PolicyBaseline::class.java, "cenm-baseline").single()
        assertEquals("CENM", baseline.getPermissionBaseline().getScope())
        // getValue throws if the baseline has no entry for key 1. At least one permission under
        // that key must be reserved.
        assertTrue(baseline.getPermissionBaseline().getBaseline().getValue(1).any { it.second.reserved })
        assertEquals("CENM", baseline.getRoleBaseline()!!.getScope())
        // The role baseline is nullable, so the !! also fails the test when it is absent.
        assertTrue(baseline.getRoleBaseline()!!.getBaseline().getValue(1).isNotEmpty())
        pluginManager.stopPlugins()
    }
}
