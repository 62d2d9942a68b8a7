package com.r3.corda.networkmanage.common

/**
 * Where a service talks to its operator: the interactive shell or, headless, the logs. A read
 * answers null when there is no input.
 */
interface Renderer {
    fun printLine(line: String)
    fun printWarning(message: String)
    fun printWarning(error: Throwable)
    fun printError(message: String)
    fun printError(error: Throwable)
    fun readInput(prompt: String = ""): String?
    fun readPassword(prompt: String): String?
}
