/*
 * Drives an interactive console through a Renderer: numbered menus built from MenuOptions, and
 * prompts that repeat until the answer is acceptable. getBooleanInput builds on getStringInput
 * with a Y/N set. An interruption ends a menu quietly, and getStringInput then returns null.
 */
package com.r3.corda.networkmanage.common.shell

import com.r3.corda.networkmanage.common.Menu
import com.r3.corda.networkmanage.common.Renderer

class ShellCommandHandler(val renderer: Renderer) : ShellCommands {

    override fun showMenu(menuOptions: MenuOptions) {
        try {
            val menu = Menu(renderer).withExceptionHandler(renderer::printError)
            // Keys follow list order from 1. For example, two entries get "1" and "2", and Exit
            // takes "3".
            var key = 1
            menuOptions.all.forEach { (label, action) ->
                menu.addItem("$key", label, action)
                key++
            }
            menu.setExitOption("$key", "Exit")
            menu.showMenu()
        } catch (e: InterruptedException) {
            // Interrupted: leave the menu quietly
        }
    }

    override fun getStringInput(promptString: String, possibleValues: Set<String>?): String? {
        try {
            var input = renderer.readInput(promptString)
            // Asks again on blank input, or on an answer whose upper-cased form is not in the
            // given set; a null set accepts any non-blank text.
            while (input.isNullOrBlank() || (possibleValues?.run { !contains(input?.toUpperCase()) }) ?: false) {
                val advice = "Invalid input. " +
                        (possibleValues?.let { " Please enter one of the following: $possibleValues" }
                                ?: "The input cannot be blank")
                renderer.printError(advice)
                input = renderer.readInput(promptString)
            }
            // The accepted text is returned as typed, not upper-cased, e.g. "y".
            return input
        } catch (e: InterruptedException) {
            return null
        }
    }

    override fun getBooleanInput(promptString: String): Boolean? {
        val inputValue = getStringInput(promptString, setOf("Y", "N"))
        // Y is accepted in either case and gives true.
        return inputValue?.toUpperCase() == "Y"
    }
}
