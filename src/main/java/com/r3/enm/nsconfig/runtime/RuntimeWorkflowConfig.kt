package com.r3.enm.nsconfig.runtime

import com.typesafe.config.Config
import java.nio.file.Path

/**
 * A runtime config for a workflow.
 */
abstract class RuntimeWorkflowConfig(
        val config: AbstractPrimWrapper<Config?>,
        val alias: AbstractPrimWrapper<String?>,
        open val pluginClass: AbstractPrimWrapper<String>,
        open val pluginJar: AbstractPrimWrapper<Path?>
): RuntimeConfig()
