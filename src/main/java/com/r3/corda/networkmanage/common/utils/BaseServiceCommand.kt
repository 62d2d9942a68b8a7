/*
 * Adds verbose and logging-level options to BaseCommand and turns them into system properties at
 * the start of run. The properties are set before the base run prints version help or calls
 * executeCommand. Subclasses must also implement validateCommandLineFlags.
 */
package com.r3.corda.networkmanage.common.utils

import java.util.Locale

import org.apache.logging.log4j.Level

import picocli.CommandLine

abstract class BaseServiceCommand(
    serviceName: String = "Network services and tools",
    documentation: String = "docs.corda.net"
) : BaseCommand(serviceName, documentation) {
    @CommandLine.Option(names = ["-v", "--verbose"], description = ["If set, prints logging to the console as well as to a file."])
    var verbose = false
    @CommandLine.Option(names = ["--logging-level"], converter = [LoggingLevelConverter::class], description = ["Enable logging at this level and higher. Defaults to INFO. " +
            "Possible values: OFF, INFO, WARN, TRACE, DEBUG, ERROR, FATAL, ALL"])
    var loggingLevel: Level = Level.INFO

    @Throws(IllegalCommandLineArgument::class)
    abstract fun validateCommandLineFlags()

    override fun run() {
        initLogging()
        super.run()
    }

    private fun initLogging() {
        // For example, Level.WARN becomes "warn"; Locale.ENGLISH keeps the lowercasing independent
        // of the default locale.
        val loggingLevel = loggingLevel.name().toLowerCase(Locale.ENGLISH)
        System.setProperty("defaultLogLevel", loggingLevel)
        // Without verbose, consoleLogLevel is left unset and only defaultLogLevel changes.
        if (verbose) {
            System.setProperty("consoleLogLevel", loggingLevel)
        }
    }
}
