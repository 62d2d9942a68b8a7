/*
 * Starts the zone service by setting up logging, serialization and crypto providers, then runs the
 * zone command with the program arguments.
 */
package com.r3.enm.services.zone

import com.r3.corda.networkmanage.common.serialization.initialiseSerialization
import com.r3.corda.networkmanage.common.utils.commandLineRunExitOnError
import com.r3.enm.logging.LogDestination
import com.r3.enm.logging.LoggerType
import com.r3.enm.logging.LoggingConfig

import net.corda.core.crypto.Crypto

const val NAME = "zone-service"

fun main(args: Array<String>) {
    initLogging()
    initialiseSerialization()
    Crypto.registerProviders()
    commandLineRunExitOnError(RunZoneCommand(), *args)
}

private fun initLogging() {
    // Set before the logger configs below are created.
    System.setProperty("service-name", NAME)
    LoggingConfig(LoggerType.OPS, NAME, setOf(LogDestination.FILE))
    LoggingConfig(LoggerType.AUDIT, NAME, setOf(LogDestination.FILE))
    // The dev logger is given no output destinations.
    LoggingConfig(LoggerType.DEV, NAME, emptySet())
}
