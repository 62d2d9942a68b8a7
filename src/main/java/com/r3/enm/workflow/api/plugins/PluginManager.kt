package com.r3.enm.workflow.api.plugins

/**
 * Lists the loaded workflow plugins and runs the command driver of one of them.
 */
interface PluginManager {
    /**
     * Returns one line of text per loaded plugin.
     */
    fun getPluginsInfo(): List<String>

    /**
     * Runs the command driver of the plugin with the given alias.
     *
     * @param pluginAlias alias of the plugin
     */
    fun runPlugin(pluginAlias: String)
}
