package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.ValidationRule
import com.r3.enm.nsconfig.runtime.RuntimeConfig
import com.typesafe.config.Config

import java.net.URLClassLoader
import java.nio.file.Path

abstract class UserWorkflowConfig<out T: RuntimeConfig>(
        open val pluginClass: String,
        open val pluginJar: Path?,
        open val alias: String? = null,
        open val config: Config?
) : RuntimeConfigInstantiable<T>(userValidationRules = setOf(
        // The plugin class must be loadable from the plugin jar, or from the system class path if no jar is given
        ValidationRule("pluginClass") {
            try {
                // With a jar, a new loader is built whose parent is the system loader, so classes
                // on the class path still resolve.
                pluginJar?.toUri()?.let { URLClassLoader(arrayOf(it.toURL()), ClassLoader.getSystemClassLoader()) }
                        ?.use { it.loadClass(pluginClass) } ?: ClassLoader.getSystemClassLoader().loadClass(pluginClass)
                // An empty list means the rule passed.
                listOf()
            } catch (e: ClassNotFoundException) {
                listOf(": class \"$pluginClass\" cannot be loaded")
            }
        }))
