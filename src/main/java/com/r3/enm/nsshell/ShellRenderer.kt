package com.r3.enm.nsshell

import com.r3.corda.networkmanage.common.Renderer
import org.crsh.text.Color

/**
 * A [Renderer] over the shell of the running command: errors in red, warnings in yellow, and input
 * read from the shell user.
 */
object ShellRenderer : Renderer {
    override fun printLine(line: String) = InteractiveShell.println(line)
    override fun printWarning(message: String) = InteractiveShell.println(message, Color.yellow)
    override fun printWarning(error: Throwable) = printWarning(error.message ?: error.toString())
    override fun printError(message: String) = InteractiveShell.println(message, Color.red)
    override fun printError(error: Throwable) = printError(error.message ?: error.toString())
    override fun readInput(prompt: String): String? = InteractiveShell.readLine(prompt, true)
    override fun readPassword(prompt: String): String? = InteractiveShell.readLine(prompt, false)
}
