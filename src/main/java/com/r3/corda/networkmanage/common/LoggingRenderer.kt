package com.r3.corda.networkmanage.common

import com.r3.enm.logging.LoggingContext

/**
 * A headless [Renderer]: output goes to the ops log and no input can be read.
 */
class LoggingRenderer(private val ctx: LoggingContext) : Renderer {
    override fun printLine(line: String) = ctx.ops.info(line)
    override fun printWarning(message: String) = ctx.ops.warn(message)
    override fun printWarning(error: Throwable) = ctx.ops.warn(error.message, error)
    override fun printError(message: String) = ctx.ops.error(message)
    override fun printError(error: Throwable) = ctx.ops.error(error.message, error)
    override fun readInput(prompt: String): String? = null
    override fun readPassword(prompt: String): String? = null
}
