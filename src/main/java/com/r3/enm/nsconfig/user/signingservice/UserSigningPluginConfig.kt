/*
 * Holds a plugin jar path and class name from user config and builds a RuntimeSigningPluginConfig
 * from them, passing itself along. The context argument is not read.
 */
package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeSigningPluginConfig
import java.nio.file.Path

data class UserSigningPluginConfig(
        val pluginJar: Path,
        val pluginClass: String
) : RuntimeConfigInstantiable<RuntimeSigningPluginConfig>() {
    override fun instantiate(context: ConfigContext): RuntimeSigningPluginConfig {
        return RuntimeSigningPluginConfig(
                this,
                PrimWrapper.setTo(pluginJar),
                PrimWrapper.setTo(pluginClass)
        )
    }
}
