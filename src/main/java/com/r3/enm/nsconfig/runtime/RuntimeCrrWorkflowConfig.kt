package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.user.UserCrrWorkflowConfig
import com.typesafe.config.Config

import java.nio.file.Path

/**
 * Represents a Certificate Revocation request workflow, which consists of implementation class name,
 * location of the plugin jar and user defined configuration of the workflow.
 *
 * @param alias The name of the instantiation of a plugin.
 * @param config User provided configuration options.
 * @param pluginClass Concrete implementation of the Certificate Revocation request workflow.
 * @param pluginJar The path to the plugin jar.
 */
class RuntimeCrrWorkflowConfig(
        override val userConfig: UserCrrWorkflowConfig,
        alias: AbstractPrimWrapper<String?>,
        config: AbstractPrimWrapper<Config?>,
        pluginClass: AbstractPrimWrapper<String>,
        pluginJar: AbstractPrimWrapper<Path?>
) : RuntimeWorkflowConfig(
        config = config,
        alias = alias,
        pluginClass = pluginClass,
        pluginJar = pluginJar
)
