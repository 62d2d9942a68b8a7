/*
 * Lets a config holder gather its errors through validator and act on them with validate. When the
 * list is non-empty, each error goes to the ops log with a prefix and to the console between
 * colour escape codes. The picocli usage text is then printed to stderr and the process exits with
 * status 1.
 */
package com.r3.corda.networkmanage.common.utils

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigParsingException
import kotlin.system.exitProcess

interface Validated {

    fun validator(): List<ConfigParsingException>

    fun validate(ctx: LoggingContext) {
        val errors = validator()
        if (errors.isNotEmpty()) {
            ctx.console.error { "\u001B[31m" }
            errors.forEach {
                ctx.ops.report(it.copyWithPrefixAndSuffix(ctx.ops.buildPrefix()))
                ctx.console.report(it.copyWithPrefixAndSuffix())
            }
            ctx.console.error { "\u001B[0m" }
            picocli.CommandLine(this).usage(System.err)
            exitProcess(1)
        }
    }
}
