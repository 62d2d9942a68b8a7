/*
 * Holds workflow plugins keyed by alias and lets a caller list them or run one by alias.
 */
package com.r3.enm.services.identitymanager

import com.r3.enm.model.Request
import com.r3.enm.workflow.api.WorkflowPlugin
import com.r3.enm.workflow.api.plugins.PluginManager
import java.util.concurrent.ConcurrentHashMap

class ApprovalPluginManager (private val pluginMap: ConcurrentHashMap<String, WorkflowPlugin<out Request>>)
    : PluginManager {

    companion object {
        fun fromPlugins(plugins: List<WorkflowPlugin<out Request>>) : ApprovalPluginManager {
            // If two plugins share an alias, toMap keeps the later one.
            val map = ConcurrentHashMap(plugins.map{ it.alias to it}.toMap())
            return ApprovalPluginManager(map)
        }
    }

    override fun getPluginsInfo(): List<String> {
        return pluginMap.entries.map{ "Alias: ${it.value.alias} - Type: ${it.value::class.simpleName}"  }
    }
    override fun runPlugin(pluginAlias: String) {
        // An unknown alias is ignored silently rather than raising an error.
        pluginMap[pluginAlias]?.runCommandDriver()
    }
}
