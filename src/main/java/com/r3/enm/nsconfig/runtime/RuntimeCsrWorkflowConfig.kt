/*
 * Mirrors RuntimeCrrWorkflowConfig but ties the workflow wrappers to a UserCsrWorkflowConfig,
 * forwarding all four unchanged to RuntimeWorkflowConfig.
 */
package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.user.UserCsrWorkflowConfig
import com.typesafe.config.Config

import java.nio.file.Path

/**
 * Arguments are passed by name, so their order does not matter; only pluginClass wraps non-null
 * data.
 */
class RuntimeCsrWorkflowConfig(
        override val userConfig: UserCsrWorkflowConfig,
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
