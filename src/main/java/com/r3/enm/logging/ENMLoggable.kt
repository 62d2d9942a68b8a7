package com.r3.enm.logging

/**
 * Gives a class the loggers of its [LoggingContext].
 */
interface ENMLoggable {
    val ctx: LoggingContext

    val opsLogger: ILoggingContextWrapper get() = ctx.ops
    val auditLogger: ILoggingContextWrapper get() = ctx.audit
    val devLogger: ILoggingContextWrapper get() = ctx.dev
    val consoleLogger: ILoggingContextWrapper get() = ctx.console
}
