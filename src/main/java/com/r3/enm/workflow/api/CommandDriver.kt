package com.r3.enm.workflow.api

/**
 * A command driver represents a way to interact with a workflow plugin on terminal.
 */
interface CommandDriver {
    /**
     * Show a menu with options which writes to the standard output and reads input
     * from the standard input.
     * It is really up to the implementaton in terms of how to define the menu.
     */
    fun showMenu()
}
