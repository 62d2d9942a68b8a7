/*
 * Last stop for uncaught errors from a service command. Each error is logged twice: to the
 * service's ops logger, usually with the throwable, and to its console logger as a message only. A
 * picocli ExecutionException is unwrapped and handled according to the type of its cause, a
 * ParameterException also prints the command's usage, and anything else gets a generic message.
 * Every path ends the process: NetworkServicesErrorWithCode exits with its own code and all other
 * cases exit with 1.
 */
package com.r3.corda.networkmanage.common.utils

import picocli.CommandLine.ExecutionException
import picocli.CommandLine.ParameterException
import java.io.IOException
import java.security.UnrecoverableKeyException
import kotlin.system.exitProcess

class NetworkServicesUncaughtExceptionHandler(val service: BaseCommand) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(t: Thread?, e: Throwable?) {
        when (e) {
            is ExecutionException -> {
                service.opsLogger.error("Error while executing ${service.serviceName} command")
                service.consoleLogger.error("Error while executing ${service.serviceName} command")
                // A null cause matches none of the typed branches and falls through to else, which
                // then reports "No error message."
                val cause = e.cause
                when (cause) {
                    is IllegalArgumentException -> {
                        // trimMargin strips the indentation up to the pipe, so the documentation
                        // hint appears on its own line.
                        service.opsLogger.error("""${service.serviceName} configuration error: ${cause.message}
                                |Please consult ${service.documentation} documentation.""".trimMargin(), cause)
                        service.consoleLogger.error("""${service.serviceName} configuration error: ${cause.message}
                                |Please consult ${service.documentation} documentation.""".trimMargin())
                    }
                    is IOException -> {
                        service.opsLogger.error("${cause.message}", cause)
                        service.consoleLogger.error("${cause.message}")
                    }
                    is UnrecoverableKeyException -> {
                        service.opsLogger.error("${cause.message}\n Check that the root private key password you entered is correct", cause)
                        service.consoleLogger.error("${cause.message}\n Check that the root private key password you entered is correct")
                    }
                    // The cause is a NetworkServicesErrorWithCode exception, it has a defined error code which can be returned.
                    is NetworkServicesErrorWithCode -> {
                        service.opsLogger.error("FAILURE: ${cause.message ?: "No message available."}", cause)
                        service.consoleLogger.error("FAILURE: ${cause.message ?: "No message available."}")
                        // Exits here with the error's own code, so the exitProcess(1) at the end
                        // is never reached for this type.
                        exitProcess(cause.errorCode)
                    }
                    else -> {
                        val errorMessage = cause?.message ?: "No error message."
                        // Adds one level of nesting: a cause "bad value" wrapping "disk full"
                        // gives "Unexpected Error: bad value. disk full".
                        val causeMessage = cause?.cause?.message?.let { ". $it" } ?: ""
                        service.opsLogger.error("""Unexpected Error: $errorMessage$causeMessage
                                |Full information can be found in log file""".trimMargin(), cause)
                        service.consoleLogger.error("""Unexpected Error: $errorMessage$causeMessage
                                |Full information can be found in log file""".trimMargin())
                    }
                }
            }
            is ParameterException -> {
                service.opsLogger.error("Command Line Parameter Error: ${e.message}.")
                service.consoleLogger.error("Command Line Parameter Error: ${e.message}.")
                // Usage goes to standard error after the logs, so the user sees the error message
                // and the valid options together.
                e.commandLine.usage(System.err)
            }
            else -> {
                // The throwable parameter is nullable, so a null error still produces a message,
                // "No error message.", rather than failing.
                val errorMessage = e?.message ?: "No error message."
                val causeMessage = e?.cause?.message?.let { ". $it" } ?: ""
                service.opsLogger.error("""Unexpected Error: $errorMessage$causeMessage
                                |Full information can be found in log file""".trimMargin(), e)
                service.consoleLogger.error("""Unexpected Error: $errorMessage$causeMessage
                                |Full information can be found in log file""".trimMargin())
            }
        }
        // Reached by every branch except NetworkServicesErrorWithCode, so the exit status here is
        // always 1.
        exitProcess(1)
    }

}
