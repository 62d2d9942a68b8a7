// Stand-in for the ledger platform's net.corda.common.logging.errorReporting API: coded errors and
// reporting them to a logger.
package net.corda.common.logging.errorReporting

import org.slf4j.Logger

/** A set of error codes, usually an enum, sharing one [namespace]. */
interface ErrorCodes {
    val namespace: String
}

/** An error that carries a [code] and the [parameters] of its message. */
interface ErrorCode<CODES : ErrorCodes> {
    val code: CODES
    val parameters: List<Any>
}

/** Logs one ERROR line: namespace, code name, parameters, and the message if [error] is a Throwable. */
fun Logger.report(error: ErrorCode<*>) {
    val code = error.code
    val codeName = (code as? Enum<*>)?.name ?: code.toString()
    val message = (error as? Throwable)?.message?.let { " - $it" } ?: ""
    val parameters = if (error.parameters.isEmpty()) "" else " ${error.parameters}"
    error("[${code.namespace}:$codeName]$parameters$message")
}
