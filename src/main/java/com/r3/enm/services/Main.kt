package com.r3.enm.services

import com.r3.corda.networkmanage.common.serialization.initialiseSerialization
import com.r3.corda.networkmanage.common.utils.commandLineRunExitOnError
import com.r3.enm.logging.LogDestination
import com.r3.enm.logging.LoggerType
import com.r3.enm.logging.LoggingConfig

import net.corda.core.crypto.Crypto

const val SYS_SERVICE_NAME = "service-name"
const val NAME = "bundled-service"

fun main(args: Array<String>) {
    initLogging()
    initialiseSerialization()
    Crypto.registerProviders()
    // Serialization and crypto providers are set up before the command runs. The services' own
    // options, such as the Zone's, are left unmatched: each service command re-parses the raw
    // arguments and refuses those it does not know.
    commandLineRunExitOnError(RunBundledServiceCommand(args), *args, unmatchedArgumentsAllowed = true)
}

/**
 * The system property is set before any LoggingConfig is built, so the logging configuration can
 * read it.
 */
private fun initLogging() {
    // Expose the service name as a system property for the logging configuration
    System.setProperty(SYS_SERVICE_NAME, NAME)
    // OPS and AUDIT logs both go only to file.
    val fileDestination: Set<LogDestination> = setOf(LogDestination.FILE)

    LoggingConfig(
            loggerType = LoggerType.OPS,
            pathName = NAME,
            logDestinations = fileDestination)

    LoggingConfig(
            loggerType = LoggerType.AUDIT,
            pathName = NAME,
            logDestinations = fileDestination)

    // DEV gets no destinations, so its output is written nowhere.
    LoggingConfig(
            loggerType = LoggerType.DEV,
            pathName = NAME,
            logDestinations = emptySet()
    )
}
