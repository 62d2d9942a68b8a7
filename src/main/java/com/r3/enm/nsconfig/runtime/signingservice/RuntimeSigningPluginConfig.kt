/*
 * Names the plugin for a signing task: the jar path and the class name to load, alongside the user
 * config it came from.
 */
package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeConfig
import com.r3.enm.nsconfig.user.signingservice.UserSigningPluginConfig
import java.nio.file.Path

/**
 * As a data class, it compares and hashes by all three properties, userConfig included.
 */
data class RuntimeSigningPluginConfig(
        override val userConfig: UserSigningPluginConfig,
        val pluginJar: AbstractPrimWrapper<out Path>,
        val pluginClass: AbstractPrimWrapper<String>) : RuntimeConfig()
