package com.r3.enm.services.signer

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeSigningServiceConfig
import com.r3.enm.signingpluginapi.common.SigningServicePluginTerminalException
import com.r3.enm.signingpluginapi.common.StartablePlugin
import java.net.URL
import java.net.URLClassLoader
import java.nio.file.Path

/**
 * Loads signing plugin classes from the plugin JARs named in the signer configuration and starts
 * one instance per distinct JAR and class pair.
 */
class SigningServicePluginLoader(private val classLoader: ClassLoader, private val ctx: LoggingContext) {
    private val loadedPlugins = mutableSetOf<URL>()
    private var pluginClassLoader = classLoader

    fun loadPlugins(config: RuntimeSigningServiceConfig): Map<Pair<Path, String>, StartablePlugin> {
        val childClassLoader = loadPluginJars(config)
        return loadPluginClasses(config, childClassLoader)
    }

    private fun loadPluginJars(config: RuntimeSigningServiceConfig): URLClassLoader {
        val jars: List<URL> = getLoadableResources(config).filterNot(::jarAlreadyLoaded)
        loadedPlugins += jars
        // The loader of the jars loaded before is the parent (the given loader at first), so shared
        // plugin API types and earlier plugins resolve from it and the cast to StartablePlugin can
        // succeed.
        return URLClassLoader(jars.toTypedArray(), pluginClassLoader).also { pluginClassLoader = it }
    }

    /**
     * Loads and starts the plugins (if all the compulsory properties are present) into the class loader
     * created from the plugin JAR
     *
     * @param config The signing service plugin configuration
     * @param childClassLoader `URLClassLoader` into which plugins are loaded
     *
     * @throws SigningServicePluginTerminalException When the configuration issues are detected
     */
    private fun loadPluginClasses(config: RuntimeSigningServiceConfig, childClassLoader: URLClassLoader): Map<Pair<Path, String>, StartablePlugin> {
        // Signers without a plugin are skipped, so the following non-null assertions hold for the
        // plugin itself.
        return config.signers.values.filter { it.plugin != null }.map {
            val pluginJar = it.plugin?.pluginJar?.invoke()!!
            val pluginClass = it.plugin?.pluginClass?.invoke()!!
            pluginJar to pluginClass
        }.toSet().associate { (jarName, className) ->

            val pluginClass = try {
                childClassLoader.loadClass(className)
            } catch (e: ClassNotFoundException) {
                ctx.ops.error { "Could not find class: $className, please make sure that the path to the class is correct" }
                throw SigningServicePluginTerminalException("Could not find class: $className, " +
                        "please make sure that " +
                        "the path to the class is correct")
            }

            val plugin = try {
                pluginClass.getConstructor().newInstance() as StartablePlugin
            } catch (e: ClassCastException) {
                ctx.ops.error { "Could not load plugin: $pluginClass, please make sure that it implements " +
                        "either NonCASigningPlugin or CASigningPlugin interface" }
                throw SigningServicePluginTerminalException("Could not load plugin: $pluginClass, " +
                        "please make sure that it implements " +
                        "either NonCASigningPlugin or CASigningPlugin interface")
            } catch (e: NoSuchMethodException) {
                ctx.ops.error { "Could not load plugin: $pluginClass, please make sure that it has a no-args constructor" }
                throw SigningServicePluginTerminalException("Could not load plugin: $pluginClass, " +
                        "please make sure that it has a no-args constructor")
            }

            // A plugin is started before it is added to the result, so a failing start aborts the
            // whole load and leaves earlier plugins running.
            plugin.start()
            (jarName to className) to plugin
        }
    }

    /**
     * Only signers with a plugin JAR contribute, and each Path becomes a URL through its URI.
     */
    private fun getLoadableResources(signerConfig: RuntimeSigningServiceConfig): List<URL> {
        return signerConfig.signers.values.mapNotNull {
            it.plugin?.pluginJar?.invoke()?.toUri()?.toURL()
        }
    }

    private fun jarAlreadyLoaded(urlToLoad: URL): Boolean {
        return urlToLoad in loadedPlugins
    }
}
