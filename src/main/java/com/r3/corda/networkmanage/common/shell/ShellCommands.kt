/*
 * Console interaction contract: show menus of actions and read prompted text or yes/no answers.
 */
package com.r3.corda.networkmanage.common.shell

interface ShellCommands {
    fun showMenu(menuOptions: MenuOptions)
    fun getStringInput(promptString: String, possibleValues: Set<String>? = null): String?
    fun getBooleanInput(promptString: String): Boolean?
}
