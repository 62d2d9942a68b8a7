/*
 * Starts the signing service process by setting up logging, serialization and crypto providers in
 * that order, and then passing the command-line arguments to RunSignerCommand through
 * commandLineRunExitOnError.
 */
package com.r3.enm.services.signer

import com.r3.corda.networkmanage.common.serialization.initialiseSerialization
import com.r3.corda.networkmanage.common.utils.commandLineRunExitOnError
import com.r3.enm.logging.LogDestination
import com.r3.enm.logging.LoggerType
import com.r3.enm.logging.LoggingConfig
import net.corda.core.crypto.Crypto

/**
 * ENTRY POINT FOR THE SIGNING SERVICE
 */


const val NAME = "signing-service"

fun main(args: Array<String>) {

    initLogging()

    initialiseSerialization()

    Crypto.registerProviders()

    commandLineRunExitOnError(RunSignerCommand(), *args)
}

private fun initLogging() {
    // Set the logging service name to be used when logging
    System.setProperty("service-name", NAME)
    // The OPS and AUDIT loggers write to files under the service name, while the DEV logger gets
    // an empty destination set.
    LoggingConfig(loggerType = LoggerType.OPS, pathName = NAME, logDestinations = setOf(LogDestination.FILE))
    LoggingConfig(loggerType = LoggerType.AUDIT, pathName = NAME, logDestinations = setOf(LogDestination.FILE))
    LoggingConfig(loggerType = LoggerType.DEV, pathName = NAME, logDestinations = setOf())
}
