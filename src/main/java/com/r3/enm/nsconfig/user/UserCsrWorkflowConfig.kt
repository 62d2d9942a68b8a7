package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.PrimWrapper.Companion.setTo
import com.r3.enm.nsconfig.runtime.RuntimeCsrWorkflowConfig
import com.typesafe.config.Config
import java.nio.file.Path

data class UserCsrWorkflowConfig(
        override val pluginClass: String,
        override val pluginJar: Path? = null,
        override val alias: String? = null,
        override val config: Config? = null
): UserWorkflowConfig<RuntimeCsrWorkflowConfig>(pluginClass, pluginJar, alias, config) {

    /**
     * Only a non-null pluginJar is passed to context.resolve, and a null jar stays null. The
     * user-level config itself is passed as userConfig.
     */
    override fun instantiate(context: ConfigContext): RuntimeCsrWorkflowConfig {
        return RuntimeCsrWorkflowConfig(
                userConfig = this,
                alias = alias.setTo(),
                config = config.setTo(),
                pluginClass = pluginClass.setTo(),
                pluginJar = pluginJar?.let { context.resolve(it) }.setTo()
        )
    }
}
