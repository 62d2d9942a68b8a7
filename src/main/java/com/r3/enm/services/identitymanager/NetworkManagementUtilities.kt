/*
 * Console input helpers that fall back to standard input without a console, plus a blank check.
 */
package com.r3.enm.services.identitymanager

import com.r3.enm.logging.LoggingContext
import kotlin.io.readLine

const val CORDA_X500_BASE = "O=Example Holdings LLC,OU=Corda,L=New York,C=US"

fun readPassword(fmt : String, ctx: LoggingContext) : String {
    return if (System.console() != null) {
        String(System.console().readPassword(fmt))
    } else {
        ctx.console.info(fmt)
        // Without a console the prompt goes to the logger, and end of input yields an empty
        // string.
        readLine() ?: ""
    }
}

fun readInput(fmt: String, ctx: LoggingContext) : String {
    ctx.console.info(fmt)
    return readLine() ?: ""
}

fun String?.nullIfBlank() : String? {
    return this?.let { str -> if (str.isBlank()) null else str }
}
